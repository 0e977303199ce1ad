/*
 * Holds one period as a Start and an End integer.
 */
package object.p2pipcam.bean;

public class IPCNetPeriod_st {
	
	public int Start;
	public int End;
}

/*
 * Holds the settings of one hardware resource and lets opHw flip its value.
 */
package object.p2pipcam.bean;

import object.p2pipcam.utils.ServiceStub;

public class HwResBean {
    public String name;
    public int index;
    public int mode;
    public int value;
    public int trigger;
    public int gate;
    public Object tag;

    public boolean insel = false;
    public boolean outsel = false;

    public void opHw(ServiceStub stub, String did){
        // Only modes 0, 3 and 4 toggle, and only between 0 and 1; other values and other modes
        // stay unchanged.
        if (mode == 0 || mode == 3 || mode == 4)
        {
            if (value == 0) {
                value = 1;
            }
            else if (value == 1)
            {
                value = 0;
            }
        }
    }
}

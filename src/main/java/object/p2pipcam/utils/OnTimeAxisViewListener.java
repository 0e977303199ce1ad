package object.p2pipcam.utils;

/**
 * Told by TimeAxisView which moment its centre marker points at after the axis moved.
 */
public interface OnTimeAxisViewListener {
    void OnTimeAxisChanged(int year, int month, int day, int hour, int minute, int second);
}

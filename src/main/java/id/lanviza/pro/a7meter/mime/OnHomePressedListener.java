/*
 * Callbacks for short and long home button presses.
 */
package id.lanviza.pro.a7meter.mime;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}

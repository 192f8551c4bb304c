/*
 * Declares one no-argument callback for implementers to handle back presses.
 */
package by.telsara.minimarket;

public interface OnBackPressedListener {
    public void onBackPressed();
}

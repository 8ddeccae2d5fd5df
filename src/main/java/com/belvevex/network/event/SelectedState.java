/*
 * Holds one public boolean for a selected or unselected state, set through the constructor.
 */
package com.belvevex.network.event;

public class SelectedState {
    public boolean selected;

    public SelectedState(boolean selected) {
        this.selected = selected;
    }
}

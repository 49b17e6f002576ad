/* Stand-in for MPAndroidChart's ComponentBase: only the member WidgetProvider calls. */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}

/* Stand-in for MPAndroidChart's ComponentBase: only the member WidgetProvider calls; the stand-in draws no components. */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    /**
     * This is ignored here, while the library hides the component.
     */
    public void setEnabled(boolean enabled) { }
}

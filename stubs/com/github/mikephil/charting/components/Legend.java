// Stand-in for MPAndroidChart 3.0.x components.Legend: only its enabled flag is used (every caller
// disables it), so it draws nothing of its own.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

// Stand-in for MPAndroidChart 3.0.x components.Description: only its enabled flag is used (every
// caller disables it), so it carries no text of its own.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

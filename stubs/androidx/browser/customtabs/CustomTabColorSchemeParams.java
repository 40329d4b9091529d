// Stand-in for androidx.browser.customtabs.CustomTabColorSchemeParams (AndroidX Browser, not served as a
// jar on Maven Central): the colours a custom tab is drawn with.
package androidx.browser.customtabs;

public final class CustomTabColorSchemeParams {

    public final Integer toolbarColor;

    CustomTabColorSchemeParams(Integer toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public static final class Builder {
        private Integer toolbarColor;

        public Builder setToolbarColor(int color) {
            toolbarColor = color | 0xff000000;
            return this;
        }

        public CustomTabColorSchemeParams build() {
            return new CustomTabColorSchemeParams(toolbarColor);
        }
    }
}

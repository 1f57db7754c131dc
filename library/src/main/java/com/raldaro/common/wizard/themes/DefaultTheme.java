/*
 * Keeps the look and feel's own colors and only records a default font: initTheme takes the
 * Text.font default, or else a plain 12-point SansSerif font. applyColor does nothing.
 * getDefaultFont returns null and getDefaultFontName throws until initTheme has run.
 */
package com.raldaro.common.wizard.themes;

import com.raldaro.common.wizard.GraphicalTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Default theme that keeps the look and feel's colors.
 */
public class DefaultTheme implements GraphicalTheme {
    private FontUIResource mDefaultFont;

    @Override
    public String getThemeName() {
        return "Default Theme";
    }

    public DefaultTheme() {
    }

    @Override
    public void initTheme() {
        //grab the default font..
        Object font = UIManager.getLookAndFeelDefaults().get("Text.font");
        // A value that is a Font but not a FontUIResource also takes the fallback.
        if (font != null && font instanceof FontUIResource) {
            mDefaultFont = (FontUIResource) font;
        } else {
            mDefaultFont = new FontUIResource(Font.SANS_SERIF, Font.PLAIN, 12);
        }
    }

    @Override
    public void applyColor(Component component, ComponentState state) {
        //we don't change colors...
    }

    @Override
    public FontUIResource getDefaultFont() {
        return mDefaultFont;
    }

    @Override
    public String getDefaultFontName() {
        return mDefaultFont.getFontName();
    }
}

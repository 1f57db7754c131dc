/*
 * Installs a fixed palette and one font into the UIManager defaults, and recolors single
 * components by state. initTheme picks the first installed name among three fonts and builds plain
 * and bold 12-point resources. It then rewrites every look-and-feel key ending in .font, and sets
 * button and progress-bar colors and borders. mDefaultFont is set only by initTheme, so
 * getDefaultFont returns null and getDefaultFontName throws until initTheme has run.
 */
package com.raldaro.common.wizard.themes;

import com.raldaro.common.wizard.GraphicalTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;

/**
 * Implementation of the Dell Clarity theme.
 */
public class ClarityTheme implements GraphicalTheme {
    /**
     * In applyColor, the primary pair serves ACTIVE and any other unlisted state, the secondary
     * pair INACTIVE, and the disabled pair DISABLED; initTheme also reuses these for button
     * defaults.
     */
    private static final Color PRIMARY_FOREGROUND = new Color(242, 242, 242);
    private static final Color PRIMARY_BACKGROUND = new Color(0, 133, 195);
    private static final Color SECONDARY_FOREGROUND = Color.BLACK;
    private static final Color SECONDARY_BACKGROUND = new Color(228, 228, 228);
    private static final Color DISABLED_FOREGROUND = new Color(180, 229, 253);
    private static final Color DISABLED_BACKGROUND = new Color(77, 168, 211);

    /**
     * Tried in this order against the installed families; the last name is used without any check.
     */
    private static final String PREFERRED_FONT = "Trebuchet MS";
    private static final String FALLBACK_FONT = "Arial";
    private static final String DEFAULT_FONT = "SansSerif";

    private FontUIResource mDefaultFont;

    @Override
    public String getThemeName() {
        return "Dell Clarity 3";
    }

    @Override
    public void initTheme() {
        // List.contains uses String.equals, so the names must match exactly, including case.
        List<String> fonts = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        String fontName;
        if (fonts.contains(PREFERRED_FONT)) {
            fontName = PREFERRED_FONT;
        } else if (fonts.contains(FALLBACK_FONT)) {
            fontName = FALLBACK_FONT;
        } else {
            fontName = DEFAULT_FONT;
        }
        mDefaultFont = new FontUIResource(fontName, Font.PLAIN, 12);
        FontUIResource boldFont = new FontUIResource(fontName, Font.BOLD, 12);

        for (Map.Entry<Object, Object> entry : UIManager.getLookAndFeelDefaults().entrySet()) {
            // Only String keys with the .font suffix change: for example, Label.font and
            // CheckBox.font get bold, and TextField.font gets plain.
            if (entry.getKey() instanceof String && ((String) entry.getKey()).endsWith(".font")) {
                //special case
                if (entry.getKey().equals("Label.font")
                        || ((String) entry.getKey()).startsWith("CheckBox")
                        || ((String) entry.getKey()).startsWith("RadioButton")) {
                    UIManager.put(entry.getKey(), boldFont);
                    // Skips the plain assignment below, which would otherwise overwrite the bold
                    // font.
                    continue;
                }

                UIManager.put(entry.getKey(), mDefaultFont);
            }
        }

        UIManager.put("Button.background", PRIMARY_BACKGROUND);
        UIManager.put("Button.foreground", PRIMARY_FOREGROUND);
        // Outer line border in the primary foreground, with inner padding of 5 px top and bottom
        // and 15 px left and right.
        UIManager.put("Button.border", new CompoundBorder(new LineBorder(PRIMARY_FOREGROUND), new EmptyBorder(5, 15, 5, 15)));
        UIManager.put("Button.disabledForeground", DISABLED_FOREGROUND);
        UIManager.put("Button.disabledText", DISABLED_FOREGROUND);

        // Progress bar colors are literal values rather than palette constants, and its zero empty
        // border adds no padding.
        UIManager.put("ProgressBar.foreground", new Color(121, 184, 0));
        UIManager.put("ProgressBar.background", new Color(204, 204, 204));
        UIManager.put("ProgressBar.border", new CompoundBorder(new LineBorder(PRIMARY_FOREGROUND), new EmptyBorder(0, 0, 0, 0)));
    }

    @Override
    public void applyColor(Component component, ComponentState state) {
        // A null state throws NullPointerException here.
        switch (state) {
            case INACTIVE:
                component.setForeground(SECONDARY_FOREGROUND);
                component.setBackground(SECONDARY_BACKGROUND);
                break;
            case DISABLED:
                component.setBackground(DISABLED_BACKGROUND);
                component.setForeground(DISABLED_FOREGROUND);
                break;
            default:
                component.setForeground(PRIMARY_FOREGROUND);
                component.setBackground(PRIMARY_BACKGROUND);
                break;
        }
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

/*
 * Defines a pluggable visual theme: initTheme configures Swing defaults, applyColor recolors a
 * component for one of three states, and two getters expose the chosen font.
 */
package com.raldaro.common.wizard;

import java.awt.Component;

import javax.swing.plaf.FontUIResource;

/**
 * Simple theme interface..
 */
public interface GraphicalTheme {
    String getThemeName();

    void initTheme();

    void applyColor(Component component, ComponentState state);

    FontUIResource getDefaultFont();

    String getDefaultFontName();

    enum ComponentState {
        ACTIVE,
        INACTIVE,
        DISABLED
    }
}

/*
 * A hook that may adjust the install step panel, given the list of wizard steps.
 */
package com.raldaro.common.wizard;

import java.util.List;

import javax.swing.JPanel;

public interface WizardUICustomizer
{
  public <T> void prepareInstallStepPanel(List<WizardStep<T>> uiSteps, JPanel installPanel);
}

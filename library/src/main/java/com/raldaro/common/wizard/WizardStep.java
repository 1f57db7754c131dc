/*
 * One page of a wizard: it gathers input either into a Swing container or from a text reader and
 * stream, then writes the answers into the shared config.
 */
package com.raldaro.common.wizard;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JButton;

public interface WizardStep<T>
  {

    String getLabel();

    void getUserInput(Container content, JButton nextButton, JButton abortButton);

    boolean getUserInput(BufferedReader reader, PrintStream out) throws IOException;

    void applyChanges(T config, WizardStepContext context);

  }

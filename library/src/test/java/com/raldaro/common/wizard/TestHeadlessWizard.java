/*
 * Drives HeadlessWizardUI and ConsoleHelper with canned input instead of a terminal. A one-step
 * wizard fed "back" and then an empty line must ask that step twice and still report success. A
 * summary action must run its console branch on a thread that ends, and a menu must throw
 * IOException once its input runs out.
 */
package com.raldaro.common.wizard;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.swing.JButton;

import junit.framework.TestCase;

/**
 * The console wizard with "back" on its first step, and a menu at the end of input.
 */
public class TestHeadlessWizard extends TestCase
{
    /**
     * JUnit 3 builds a new instance for each test method, so this count starts at zero in every
     * test.
     */
    private int mAsked = 0;

    public void testBackOnFirstStep()
    {
        WizardUI<Object> ui = new HeadlessWizardUI<Object>(null);
        ui.addStep(new WizardStep<Object>()
        {
            public String getLabel() { return "only step"; }
            public void getUserInput(Container content, JButton next, JButton abort) { }
            public boolean getUserInput(BufferedReader in, PrintStream out) throws IOException
            {
                mAsked++;
                // The step fails only on a back input; with no earlier step to go to, the wizard
                // asks this one again.
                return !ConsoleHelper.isBackInput(ConsoleHelper.readLine(in));
            }
            public void applyChanges(Object config, WizardStepContext context) { }
        });
        InputStream stdin = System.in;
        // The headless wizard reads the process's standard input, so it is swapped for this call
        // and restored in finally even if the assertion fails.
        System.setIn(new ByteArrayInputStream("back\n\n".getBytes()));
        try
        {
            assertTrue(ui.getUserInput());
        }
        finally
        {
            System.setIn(stdin);
        }
        assertEquals("the first step is asked again", 2, mAsked);
    }

    public void testSummaryActionThreadEnds() throws Exception
    {
        final Thread[] ran = new Thread[1];
        WizardUI<Object> ui = new HeadlessWizardUI<Object>(null);
        ui.addSummaryAction(new SummaryAction<Void>()
        {
            public Void runUIAction() { return null; }
            public Void runConsoleAction()
            {
                ran[0] = Thread.currentThread();
                return null;
            }
        });
        ui.runSummaryActions();
        ran[0].join(10000);
        assertFalse("the action's thread must end so the program can exit", ran[0].isAlive());
    }

    public void testMenuAtEndOfInput()
    {
        try
        {
            // The single line "x" matches no choice, so the menu reads again and meets the end of
            // input.
            ConsoleHelper.getMenuResponse(new String[][] { { "a", "A" } }, new PrintStream(new ByteArrayOutputStream()),
                    new BufferedReader(new StringReader("x\n")));
            fail("the end of input must end the menu");
        }
        catch (IOException expected)
        {
        }
    }
}

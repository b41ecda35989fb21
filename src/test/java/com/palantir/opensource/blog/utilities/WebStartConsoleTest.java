/*
 * Tests a console that opens in its own window with a logo, shows standard output as plain white
 * text and error output as bold red, and grows and scrolls as lines are added. It also tests that
 * main, run under a policy that grants only setIO, leaves its demo lines in the console. The two
 * static helpers are shared with other tests: runWithSetIOGranted swaps in that policy and then
 * restores the policy and both system streams, and takeOpenConsole closes the first window still
 * open and returns the console inside it.
 */
package com.palantir.opensource.blog.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.io.PrintStream;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class WebStartConsoleTest {

    @Test
    public void openConsoleShowsTheLogoAndStylesOutAndErr() throws Exception {
        WebStartConsole console = WebStartConsole.openConsole(10, 40);
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(console);
        try {
            assertTrue(frame.isVisible());
            // Index 0 of the content pane is the scroll pane and index 1 is the logo label; a null
            // icon would mean the logo image was not loaded.
            assertNotNull(((JLabel) frame.getContentPane().getComponent(1)).getIcon());

            console.getStdOut().print("out");
            console.getStdErr().print("err");

            StyledDocument doc = console.getStyledDocument();
            // Both streams append to one styled document in call order, so "out" fills offsets 0
            // to 2 and "err" fills 3 to 5, and offsets 0 and 3 sample one character from each run.
            assertEquals("outerr", doc.getText(0, doc.getLength()));
            AttributeSet out = doc.getCharacterElement(0).getAttributes();
            AttributeSet err = doc.getCharacterElement(3).getAttributes();
            assertEquals(Color.WHITE, StyleConstants.getForeground(out));
            assertFalse(StyleConstants.isBold(out));
            assertEquals(Color.RED, StyleConstants.getForeground(err));
            assertTrue(StyleConstants.isBold(err));

            // more lines than the 10 rows: the console grows past its first size and scrolls
            PrintStream stdOut = console.getStdOut();
            for (int i = 0; i < 30; i++) {
                stdOut.println("line " + i);
            }
            JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(0);
            // The empty task waits until the events queued by the printing have run, and the
            // height check then runs in a second task so any layout those events queued has also
            // been done.
            SwingUtilities.invokeAndWait(() -> { });
            // Thirty lines against 10 rows: a console taller than its viewport shows that it grew
            // and now scrolls.
            SwingUtilities.invokeAndWait(() -> assertTrue(
                    console.getHeight() > scrollPane.getViewport().getHeight()));
        } finally {
            // Disposing in finally means a failed assertion never leaves a window open for
            // takeOpenConsole to find in a later test.
            frame.dispose();
        }
    }

    @Test
    public void mainPrintsItsDemoLinesInTheConsoleWhereSetIOIsGranted() throws Throwable {
        runWithSetIOGranted(() -> WebStartConsole.main(new String[0]));
        String text = takeOpenConsole().getText();
        // The substring spans the end of one line and the start of the next, so it checks their
        // order as well as their presence.
        assertTrue(text, text.contains("ong line\noops!"));
    }

    /**
     * Run a program with the setIO permission granted, as Java Web Start would,
     * then restore the policy, System.out and System.err
     * @param program the program to run
     */
    public static void runWithSetIOGranted(ThrowingRunnable program) throws Throwable {
        PrintStream out = System.out;
        PrintStream err = System.err;
        Policy policy = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                // RuntimePermission equality compares names, so setIO is the only permission
                // granted and every other check is denied.
                return permission.equals(new RuntimePermission("setIO"));
            }
        });
        try {
            program.run();
        } finally {
            Policy.setPolicy(policy);
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * Find the console that a program left open, and close its window
     * @return WebStartConsole the console
     */
    public static WebStartConsole takeOpenConsole() {
        for (Frame frame : Frame.getFrames()) {
            // Frame.getFrames also returns windows that were already disposed; isDisplayable skips
            // them, so only a console that is still open is taken.
            if (frame.isDisplayable()) {
                // The window is closed first so the next call cannot find it again; the console
                // component can still be read afterwards.
                frame.dispose();
                JScrollPane scrollPane = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
                return (WebStartConsole) scrollPane.getViewport().getView();
            }
        }
        throw new AssertionError("no console window is open");
    }
}

/*
 * Exercises the main window as a user would, calling each control on the Swing event thread
 * through Gui and checking what becomes visible. All tests share one frame, started once through
 * Gui.start, so each test that hides a window or changes settings puts it back for the tests that
 * follow. Text in a pane is checked by polling, because the pane may fill after the click returns.
 * Exiting is caught by a SecurityManager that records the exit status and throws, so the test JVM
 * keeps running.
 */
package com.sun.midp.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.text.Document;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the main window, run as a user would.
 */
public class ConverterTest {
    /**
     * Gives each test its own temporary folder, deleted afterwards; only the preferences test uses
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test in the class; Gui.start returns the same frame each time it is called.
     */
    private static Converter frame;

    @BeforeClass
    public static void start() {
        frame = Gui.start();
    }

    /** Waits until the pane's text holds the given text. */
    static void assertShows(JEditorPane pane, String text) throws Exception {
        // Polls 50 times at 100 ms, so about five seconds, before failing.
        for (int tries = 0; tries < 50; tries++) {
            // The document's text is the plain content without HTML markup, unlike pane.getText,
            // which for an HTML pane returns the markup too.
            Document d = pane.getDocument();
            if (d.getText(0, d.getLength()).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in " + pane.getText());
    }

    @Test
    public void startShowsTheMainWindow() throws Exception {
        assertTrue(frame.isShowing());
        assertFalse(Converter.splash.isShowing());
        assertEquals(ConvertApp.getResource("ca.Title"), frame.getTitle());
        assertEquals(2, frame.getJMenuBar().getMenuCount());
        assertEquals(ConvertApp.getResource("ca.Menu.File"), frame.getJMenuBar().getMenu(0).getText());
        assertEquals(ConvertApp.getResource("ca.Menu.Help"), frame.getJMenuBar().getMenu(1).getText());
        assertEquals("Tutorial", Gui.toolBarButton(2).getActionCommand());
        assertTrue(ConvertApp.getMainPane().getContentType().contains("html"));
        assertShows(ConvertApp.getMainPane(), "File > Convert");
    }

    /** Catches System.exit, which the program calls to end. */
    static class ExitTrap extends SecurityManager {
        /**
         * Starts at -1 so that a recorded status of 0 can only come from checkExit; volatile
         * because the exit can be called on the event thread while the test thread reads the
         * value.
         */
        volatile int status = -1;

        /**
         * Allows everything else, so that installing this manager blocks nothing but exiting.
         */
        public void checkPermission(Permission p) {
        }

        public void checkExit(int status) {
            this.status = status;
            // Throwing stops System.exit from ending the JVM.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void exitAndClosingTheWindowEndTheProgram() throws Exception {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            try {
                // invokeAndWait wraps the SecurityException thrown on the event thread in an
                // InvocationTargetException, so reaching the catch shows that exit was called.
                Gui.onEdt(Gui.menuItem("ca.Menu.File.Exit")::doClick);
                fail("Exit did not end the program");
            } catch (InvocationTargetException e) {
                assertEquals(0, trap.status);
            }
            // Resets the status, so the following poll can only see a 0 from the window-closing
            // path.
            trap.status = -1;
            Gui.onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            // The closing event may not end the program straight away, so the status is polled for
            // up to about five seconds.
            for (int tries = 0; tries < 50 && trap.status != 0; tries++) {
                Thread.sleep(100);
            }
            assertEquals(0, trap.status);
        } finally {
            // Removes the trap and shows the frame again, so that later tests find the shared main
            // window showing.
            System.setSecurityManager(null);
            Gui.onEdt(() -> frame.setVisible(true));
        }
    }

    @Test
    public void aboutOpensClosesOnAClickAndOpensAgain() throws Exception {
        Gui.onEdt(Gui.menuItem("ca.Menu.Help.About")::doClick);
        caAbout about = Gui.waitFor(caAbout.class);
        // A single mouse press at (5, 5) inside the About window must be enough to close it.
        Gui.onEdt(() -> about.dispatchEvent(
            new MouseEvent(about, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
        assertFalse(about.isShowing());
        Gui.onEdt(Gui.menuItem("ca.Menu.Help.About")::doClick);
        // Reopening must show the same caAbout instance rather than a new one.
        assertSame(about, Gui.waitFor(caAbout.class));
        Gui.onEdt(about::dispose);
    }

    @Test
    public void tutorialFromTheMenuTheToolBarAndPreferences() throws Exception {
        caSimpleHelpSystem help = (caSimpleHelpSystem)ConvertApp.getHelpSystem();
        // Looks the Close button up once; the same button must close help however it was opened.
        JButton close = Gui.find(help.getContentPane(), JButton.class, "Close");
        // The middle toolbar button opens the preferences dialog, which holds the third way of
        // opening help.
        Gui.onEdt(Gui.toolBarButton(1)::doClick);
        JDialog prefs = ConvertApp.getPreferences().dialog;
        AbstractButton[] openers = { Gui.menuItem("ca.Menu.Help.Tutorial"), Gui.toolBarButton(2),
            Gui.find(prefs, JButton.class, ConvertApp.getResource("caPreferences.Help.Text")) };
        // Each opener must show help with the tutorial text, and Close must hide it again before
        // the next opener is tried.
        for (AbstractButton opener : openers) {
            Gui.onEdt(opener::doClick);
            assertTrue(help.isShowing());
            assertShows(Gui.find(help, JEditorPane.class, null), "Converting a MIDlet suite");
            Gui.onEdt(close::doClick);
            assertFalse(help.isShowing());
        }
        Gui.onEdt(() -> prefs.setVisible(false));
    }

    @Test
    public void preferencesOkAppliesCancelAndClosingDiscard() throws Exception {
        caPreferences preferences = ConvertApp.getPreferences();
        Gui.onEdt(Gui.menuItem("ca.Menu.File.Preferences")::doClick);
        JDialog dialog = preferences.dialog;
        assertTrue(dialog.isShowing());
        JRadioButton original = Gui.find(dialog, JRadioButton.class,
                                         ConvertApp.getResource("caPreferences.Option0.Text"));
        JRadioButton user = Gui.find(dialog, JRadioButton.class,
                                     ConvertApp.getResource("caPreferences.Option1.Text"));
        JButton browse = Gui.find(dialog, JButton.class,
                                  ConvertApp.getResource("caPreferences.Option1.Button.Text"));
        JButton ok = Gui.find(dialog, JButton.class, ConvertApp.getResource("caPreferences.Ok.Text"));
        JButton cancel = Gui.find(dialog, JButton.class,
                                  ConvertApp.getResource("caPreferences.Cancel.Text"));

        // the user's folder selected but none chosen: an error, and the dialog stays
        Gui.onEdt(user::doClick);
        // OK here opens a modal error dialog, so it is clicked without waiting and the error
        // dialog is found by its title.
        Gui.clickLater(ok);
        Gui.waitForDialog(ConvertApp.getResource("caPreferences.NotDefined.Title.Text")).dispose();
        // An empty task on the event thread waits until the OK handler has finished after the
        // error dialog was disposed.
        Gui.onEdt(() -> { });
        assertTrue(dialog.isShowing());
        assertEquals(caPreferences.USE_ORIGINAL_FOLDER, preferences.getPreferences());

        // a folder chosen with the browse button, then Cancel: nothing applied
        File folder = tmp.newFolder();
        // Browse opens a modal file chooser, so it too is clicked without waiting.
        Gui.clickLater(browse);
        JFileChooser chooser = Gui.waitFor(JFileChooser.class);
        Gui.onEdt(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
        Gui.onEdt(cancel::doClick);
        assertFalse(dialog.isShowing());
        assertEquals(caPreferences.USE_ORIGINAL_FOLDER, preferences.getPreferences());
        assertNull(preferences.getUserFolder());

        // OK applies; the toolbar's middle button opens the same dialog
        Gui.onEdt(Gui.toolBarButton(1)::doClick);
        assertTrue(dialog.isShowing());
        Gui.onEdt(ok::doClick);
        assertFalse(dialog.isShowing());
        assertEquals(caPreferences.USE_USER_DEFINED_FOLDER, preferences.getPreferences());
        // OK applies the folder chosen before Cancel, so the dialog keeps its choice across Cancel
        // and applies it only on OK.
        assertEquals(folder, preferences.getUserFolder());

        // closing the window discards
        Gui.onEdt(Gui.toolBarButton(1)::doClick);
        Gui.onEdt(original::doClick);
        Gui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertFalse(dialog.isShowing());
        assertEquals(caPreferences.USE_USER_DEFINED_FOLDER, preferences.getPreferences());

        // Leaves the shared preferences at the original-folder setting, with no user folder, for
        // the tests that follow.
        Gui.onEdt(Gui.toolBarButton(1)::doClick);
        Gui.onEdt(original::doClick);
        Gui.onEdt(ok::doClick);
        assertEquals(caPreferences.USE_ORIGINAL_FOLDER, preferences.getPreferences());
        assertNull(preferences.getUserFolder());
    }
}

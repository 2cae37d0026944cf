package com.sun.midp.converter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the program once for all the tests, and drives its windows.
 */
class Gui {
    private static Converter frame;

    /** Starts the program as its main class does, once. */
    static synchronized Converter start() {
        if (frame == null) {
            Converter.main(new String[0]);
            frame = (Converter)ConvertApp.getFrame();
        }
        return frame;
    }

    /** Runs r on the event thread and waits for it. */
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks a button that opens a modal dialog, without waiting. */
    static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The menu item whose text is the resource of the given key. */
    static JMenuItem menuItem(String key) {
        String text = ConvertApp.getResource(key);
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = frame.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
                    return menu.getItem(i);
                }
            }
        }
        throw new AssertionError(key);
    }

    /** The toolbar's buttons, from left to right. */
    static JButton toolBarButton(int index) {
        int n = 0;
        for (Component c : ConvertApp.getToolBar().getComponents()) {
            if (c instanceof JButton && n++ == index) {
                return (JButton)c;
            }
        }
        throw new AssertionError(index);
    }

    /** The first component of the type under root, with the given text if text isn't null. */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null
                    || (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText())))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T t = find((Container)c, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Waits for a showing window that is, or holds, a component of the type. */
    static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    T t = type.isInstance(w) ? type.cast(w) : find(w, type, null);
                    if (t != null) {
                        return t;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window with a " + type.getName());
    }

    /** Waits for a showing dialog with the given title. */
    static Dialog waitForDialog(String title) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog)w).getTitle())) {
                    return (Dialog)w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }
}

package com.sun.midp.converter;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Handle conversion preferences
 */

public class caPreferences {
    /** Preference: use original folder for saving converted files */
    public static final int USE_ORIGINAL_FOLDER     = 1;
    /** Preference: use user defined folder for saving converted files */
    public static final int USE_USER_DEFINED_FOLDER = 2;

    /** Stores default save back folder preference */
    private int currentPreferences = loadPreferences();
    /**
     * Holds a folder only while the user-defined preference is in force; confirming the
     * original-folder option sets it back to null.
     */
    private File userFolder;

    private Component comp;
    private String title;
    private Class componentClass;
    private JButton helpButton;
    private JButton okButton, cancelButton;
    private JOptionPane optionPane;
    /**
     * Null until the first showDialog call builds it; the panel's button handlers reach it through
     * their owner.
     */
    JDialog dialog;
    private Object[] buttonRowObjects;
    /**
     * Doubles as the "already built" flag: showDialog runs init only while this is null.
     */
    private PreferencesPanel preferencesPanel = null;

    /**
     * Load default preferences. Currently the default is set up to use
     * original folder of the file.
     *
     * @return preference id to be used.
     */
    private int loadPreferences() {
	// The field initializer runs this for every new instance, so each one starts with
	// USE_ORIGINAL_FOLDER.
	return USE_ORIGINAL_FOLDER;
    }

    /**
     * Return user defined folder path
     * 
     * @return folder where converted file should be saved, if user defined 
     * folder is the preference
     */
    public File getUserFolder() {
	return this.userFolder;
    }

    /**
     * Set user selected default folder
     *
     * @param selectedFile folder selected by user to save files 
     */
    public void setUserFolder(File selectedFile) {
	this.userFolder = selectedFile;
    }

    /**
     * Set user selected new default preference
     * 
     * @param userChoice new preferences for saving back to files
     */
    public void setPreferences(int userChoice) {
    	this.currentPreferences = userChoice;
    }

    /**
     * Gets default output
     *
     * @return default preference to be used for saving back converted file
     */
    public int getPreferences() {
	return this.currentPreferences;
    }

    /**
     * Constructor.
     */
    caPreferences() { }

    /**
     * Builds the preferences dialog and its buttons.
     */
    protected void init(Component comp) {
	// Only set here, so the dialog is always placed relative to the component given on the first
	// showDialog call.
	this.comp = comp;
	title = ConvertApp.getResource("caPreferences.Title");
	preferencesPanel  = new PreferencesPanel(this);
	helpButton = new JButton(ConvertApp.getResource("caPreferences.Help.Text"));
	okButton = new JButton(ConvertApp.getResource("caPreferences.Ok.Text"));
	cancelButton = new JButton(ConvertApp.getResource("caPreferences.Cancel.Text"));
        // Array order sets the left-to-right order of the dialog's button row.
        buttonRowObjects = new Object[] {okButton, cancelButton, helpButton};
        // All three buttons share the panel as listener, which tells them apart by event source.
        helpButton.addActionListener(preferencesPanel);
        okButton.addActionListener(preferencesPanel);
        cancelButton.addActionListener(preferencesPanel);

        optionPane = new JOptionPane(preferencesPanel, 
            JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        // Custom options replace the pane's stock buttons. The pane's value is never read; the
        // handlers apply or discard the choice themselves.
        optionPane.setOptions(buttonRowObjects);
	optionPane.setInitialValue(okButton);
	// Not modal, so showDialog returns at once and preferences change only when the OK handler
	// runs.
	dialog = new JDialog(ConvertApp.getFrame(),
			     title, 
			     false);
	dialog.getContentPane().add(optionPane);
	// Closing the window only hides it, like Cancel. The dialog, its radio selection and its
	// chosen folder are kept for the next showDialog.
	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	dialog.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent we) {
		    dialog.setVisible(false);
		}
	    });
    }

    /** Shows preferences dialog */
    public void showDialog(Component comp) {
    if (preferencesPanel == null) {
	    init(comp);
	}
	dialog.setLocationRelativeTo(this.comp);
	// Packs on every show so a longer folder label from an earlier visit is laid out in full.
	dialog.pack();
	dialog.setVisible(true);
    }

    /**
     * PreferencesPanel contains the save back folder options
     */
    static class PreferencesPanel extends JPanel implements ActionListener {
	private ButtonGroup group;
	private JRadioButton buttons[];
	private JLabel userFolderName;
	private File userFolderFile;
	private JButton browseButton;

    private final caPreferences owner;

	/** 
	 * Constructor, initialize option list.
	 *
	 * @param caPref owning preferences object
	 */
	public PreferencesPanel(caPreferences caPref) {
		owner = caPref;
	    // Index = constant - 1: USE_ORIGINAL_FOLDER (1) is buttons[0], USE_USER_DEFINED_FOLDER (2)
	    // is buttons[1].
	    buttons = new JRadioButton[2];
	    buttons[0] = new JRadioButton();
	    buttons[1] = new JRadioButton();
	    group = new ButtonGroup();
	    group.add(buttons[USE_ORIGINAL_FOLDER - 1]);
	                        // buttons[0] name is USE_ORIGINAL_FOLDER - 1
	    group.add(buttons[USE_USER_DEFINED_FOLDER - 1]);
	                        // buttons[1] name is USE_USER_DEFINED_FOLDER - 1
	    buttons[USE_ORIGINAL_FOLDER - 1].setSelected(true);
	    userFolderName = new JLabel();
	    browseButton = new JButton();

	    GridBagConstraints gbc;
	    setLayout(new GridBagLayout());
	    setBorder(BorderFactory.createTitledBorder(ConvertApp.getResource("caPreferences.BorderTitle")));

	    buttons[USE_ORIGINAL_FOLDER - 1].setText(ConvertApp.getResource("caPreferences.Option0.Text"));
	    buttons[USE_ORIGINAL_FOLDER - 1].addActionListener(this);
	    gbc = new GridBagConstraints();
	    gbc.gridx = 0; gbc.gridy = 0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(0, 2, 0, 0);
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    add(buttons[USE_ORIGINAL_FOLDER - 1], gbc);

	    buttons[USE_USER_DEFINED_FOLDER - 1].setText(ConvertApp.getResource("caPreferences.Option1.Text"));
	    buttons[USE_USER_DEFINED_FOLDER - 1].addActionListener(this);
	    gbc = new GridBagConstraints();
	    gbc.gridx = 0; gbc.gridy = 1;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(0, 2, 0, 0);
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    add(buttons[USE_USER_DEFINED_FOLDER - 1], gbc);

	    browseButton.setText(ConvertApp.getResource("caPreferences.Option1.Button.Text"));
	    browseButton.addActionListener(this);
	    gbc = new GridBagConstraints();
	    gbc.gridx = 1; gbc.gridy = 1;
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    add(browseButton, gbc);
	    
	    userFolderName.setToolTipText(ConvertApp.getResource("caPreferences.Option1.TipText"));
	    userFolderName.setHorizontalAlignment(JLabel.LEFT);
	    // A single space gives the label one line of height before any folder is chosen.
	    userFolderName.setText(" ");
	    gbc = new GridBagConstraints();
	    gbc.gridx = 0; gbc.gridy = 2;
	    gbc.gridwidth = 2;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(0, 8, 0, 0);
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.weighty = 1.0;
	    add(userFolderName, gbc);
	}

	
	/**
	 * Get currently selected option
	 */
	public int getSaveBackMethod() {
	    // The group plus the initial selection keep one button selected, so the last branch only
	    // returns the default.
	    if (buttons[USE_ORIGINAL_FOLDER - 1].isSelected()) {
		return USE_ORIGINAL_FOLDER;
	    } else if (buttons[USE_USER_DEFINED_FOLDER - 1].isSelected()) {
		return USE_USER_DEFINED_FOLDER;
	    } else {
		return USE_ORIGINAL_FOLDER;
	    }
	}

	/**
	 * Get called when user activates one of the panel or dialog buttons.
	 *
	 * @param evt action event
	 */ 
	public void actionPerformed(ActionEvent evt) {
	    Object ae = evt.getSource();
	    
	    if (ae == browseButton) {
		// Selects the user-defined option even if the chooser is then cancelled.
		buttons[USE_USER_DEFINED_FOLDER - 1].setSelected(true);
		// open dialog to read user folder choice
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose directory");
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonToolTipText
		    (ConvertApp.getResource("caPreferences.DirChooser.TipText"));
		chooser.setApproveButtonMnemonic
		    (ConvertApp.getResource("caPreferences.DirChooser.Mnemonic").charAt(0));
		chooser.setApproveButtonText
		    (ConvertApp.getResource("caPreferences.DirChooser.Text"));
		
		// A null approve text keeps the text set just above.
		if (chooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION) {
		    // On cancel the earlier folder and label stay as they were.
		    userFolderFile = chooser.getSelectedFile();
		    userFolderName.setText(userFolderFile.toString());
		}
	    } else if (ae == owner.cancelButton) {
		// Only hides. Unconfirmed radio and folder changes are not applied but still show on the
		// next visit.
		owner.dialog.setVisible(false);
	    } else if (ae == owner.okButton) {
		if (getSaveBackMethod() == USE_ORIGINAL_FOLDER) {
		                    // new default is original folder of the file
		    owner.setPreferences(USE_ORIGINAL_FOLDER);
		    // Keeps getUserFolder null whenever the original-folder preference is active.
		    owner.setUserFolder(null);
		    owner.dialog.setVisible(false);
		} else if (getSaveBackMethod() == USE_USER_DEFINED_FOLDER) {
		    // This is this panel's own field, set only by an approved chooser. On error the dialog
		    // stays open.
		    if (owner.preferencesPanel.userFolderFile == null) {
			JOptionPane.showMessageDialog
			    (this,
			     ConvertApp.getResource("caPreferences.NotDefined.Text"),
			     ConvertApp.getResource("caPreferences.NotDefined.Title.Text"),
			     JOptionPane.ERROR_MESSAGE);
		    } else {
			owner.setPreferences(USE_USER_DEFINED_FOLDER);
			owner.setUserFolder(owner.preferencesPanel.userFolderFile);
			owner.dialog.setVisible(false);
		    }
		}
	    } else if (ae == owner.helpButton) {
		ConvertApp.getHelpSystem().showHelp();
	    }
	}
    }
}

/*
 * Collects an email address and password in a dialog and hands them to a Model callback. Each
 * constructor first runs $$$setupUI$$$ to build the component tree, then initialize to wire the
 * listeners, because initialize uses the fields that setup creates. OK stays disabled until both
 * fields hold text. It then completes a bare name into an address, passes it to initiateLogin and
 * disposes the dialog. Cancel, Escape and the window close button only dispose. set prefills the
 * fields and can move focus to the password field when the dialog opens.
 */
package com.google.uploader;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * View for retrieving the user name and password.
 */
public class LoginView extends JDialog {

  /**
   * Usual GUI boilerplate.
   */
  private JPanel contentPane;
  /**
   * Assigned only inside $$$setupUI$$$, so these are null until a constructor has called it.
   */
  private JButton buttonOK;
  private JButton buttonCancel;
  private JPasswordField passwordField;
  private JCheckBox rememberCheckBox;
  private JTextField nameField;
  /**
   * Model callback interface.
   */
  interface Model {
    /**
     * Called when a login should be initiated with the supplied username and password.
     */
    void initiateLogin(String name, String password, boolean rememberLogin);
  }
  /**
   * Receives credentials only from onOK; none of the cancel paths call it.
   */
  private final Model loginModel;

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    contentPane = new JPanel();
    // Two rows: row 0 holds the form panel (panel3) and row 1 holds the button bar (panel1).
    contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer spacer1 = new Spacer();
    // A fixed 160-pixel spacer in the button bar's first column pushes the buttons to the right.
    panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED,
        GridConstraints.SIZEPOLICY_CAN_SHRINK,
        null, new Dimension(160, -1), null));
    final JPanel panel2 = new JPanel();
    // The sixth argument makes both columns the same width, so OK and Cancel match in size.
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
    panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        null, null, null));
    buttonOK = new JButton();
    // Starts disabled; onFieldChanged enables it only once both fields are non-empty. A disabled
    // default button also ignores Enter, so an empty form cannot be submitted.
    buttonOK.setEnabled(false);
    buttonOK.setText("OK");
    buttonOK.setToolTipText("Activate to submit email address and password");
    panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    buttonCancel = new JButton();
    buttonCancel.setText("Cancel");
    buttonCancel.setToolTipText("Activate to cancel");
    panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel3 = new JPanel();
    // Four rows: email at row 0, password at row 1, the remember checkbox at row 2 and a 10-pixel
    // spacer at row 3.
    panel3.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, 0,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("Email:");
    panel3.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    passwordField = new JPasswordField();
    passwordField.setFocusCycleRoot(false);
    passwordField.setToolTipText("Enter your pasword");
    panel3.add(passwordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0,
        null, new Dimension(150, -1), null));
    nameField = new JTextField();
    nameField.setRequestFocusEnabled(true);
    nameField.setToolTipText("Enter your email address");
    panel3.add(nameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0,
        null, new Dimension(150, -1), null));
    final Spacer spacer2 = new Spacer();
    panel3.add(spacer2, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, new Dimension(-1, 10), null));
    rememberCheckBox = new JCheckBox();
    rememberCheckBox.setEnabled(true);
    rememberCheckBox.setSelected(false);
    rememberCheckBox.setText("Remember Email");
    rememberCheckBox.setToolTipText("Remember email address ID");
    panel3.add(rememberCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0,
        null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Password:");
    panel3.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  public LoginView(Model loginModel) {
    // Must run before initialize, which registers listeners on the components created here. The
    // ownerless dialog is always titled "Login" and modal.
    $$$setupUI$$$();
    this.loginModel = loginModel;
    initialize("Login", true);
  }

  /**
   * Constructor. Lays out the view and registers the response handlers.
   */
  public LoginView(Frame owner, String title, boolean modal, Model loginModel) {
    // The owner must reach the JDialog constructor before any components are built.
    super(owner);
    $$$setupUI$$$();
    this.loginModel = loginModel;
    initialize(title, modal);
  }
  public LoginView(Dialog owner, String title, boolean modal, Model loginModel) {
    super(owner);
    $$$setupUI$$$();
    this.loginModel = loginModel;
    initialize(title, modal);
  }
  private void initialize(String title, boolean modal) {
    setResizable(false);
    setTitle(title);
    setModal(modal);
    setContentPane(contentPane);
    // Lets Enter in either field trigger OK, but only while OK is enabled.
    getRootPane().setDefaultButton(buttonOK);

    /**
     * Action definition for the "OK" button.
     */
    buttonOK.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          onOK();
        }
      });

    // Register button listener for the cancel button.
    buttonCancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          onCancel();
        }
      });

    // call onCancel() when cross is clicked
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent event) {
          onCancel();
        }
      });

    // call onCancel() on ESCAPE
    contentPane.registerKeyboardAction(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          onCancel();
        }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);


    // All three callbacks re-check the fields, so typing, deleting, pasting or a programmatic
    // setText all keep OK's enabled state current.
    nameField.getDocument().addDocumentListener(new DocumentListener(){
        public void insertUpdate(DocumentEvent event) { onFieldChanged(); }
        public void removeUpdate(DocumentEvent event) { onFieldChanged(); }
        public void changedUpdate(DocumentEvent event) { onFieldChanged(); }
      });
    passwordField.getDocument().addDocumentListener(new DocumentListener(){
        public void insertUpdate(DocumentEvent event) { onFieldChanged(); }
        public void removeUpdate(DocumentEvent event) { onFieldChanged(); }
        public void changedUpdate(DocumentEvent event) { onFieldChanged(); }
      });
  }

  /**
   * Application call-backs supplied to the UI event listeners
   */
  private void onOK() {
    String name = nameField.getText();
    if (name.indexOf('@') < 0) {
      name += "@gmail.com";
    }
    loginModel.initiateLogin(name,  passwordField.getText(), rememberCheckBox.isSelected());
    // Runs after initiateLogin returns. For a modal dialog, this ends the blocking show call in
    // the caller.
    dispose();
  }

  private void onCancel() {
    dispose();
  }


  private void onFieldChanged() {
    // Both fields must be non-empty. Whitespace counts as text, so a single space enables the
    // button.
    buttonOK.setEnabled(gotName() && gotPassword());
  }

  /**
   * Setters for the dialog's fields.
   */
  public void setName(String name) {
    // Null becomes "", and the setText call fires the document listener, so OK's state updates
    // too.
    nameField.setText(name == null ? "" : name );
  }
  public void setPassword(String password) {
    passwordField.setText(password == null ? "" : password);
  }
  public void setRemember(boolean rememberThis) {
    // This sets only the checkbox. Whether the name is remembered is up to the Model once it
    // receives the flag.
    rememberCheckBox.setSelected(rememberThis);
  }
  public void set(String name, String password, boolean rememberThis) {
    setName(name);
    setPassword(password);
    setRemember(rememberThis);
    // When a name is given but the password is null or empty, focus should start in the password
    // field. The request waits for windowOpened because the window must be showing before focus
    // can be granted.
    if ((name != null) && (name.length() > 0)
        && ((password == null) || (password.length() == 0))) {
      addWindowListener( new WindowAdapter() {
          public void windowOpened(WindowEvent event) {
            passwordField.requestFocusInWindow();
            // The listener removes itself, so focus moves only on the first opening and never on a
            // later one.
            event.getWindow().removeWindowListener( this );
          }
        });
    }
  }

  /**
   * Returns whether the username name field is non-empty.
   */
  public boolean gotName() {
    return gotText(nameField);
  }
  public boolean gotPassword() {
    return gotText(passwordField);
  }

  /**
   * Convenience method: whether the text field holds any text.
   */
  public static boolean gotText(JTextField textField) {
    String t = textField.getText();
    // Returns false for both null and empty text. This single rule gates OK for both fields.
    return t != null && t.length() > 0;
  }

  /**
   * Usage example (test) for the LoginView.
   */
  public static void main(String[] args) {
    // Uses the ownerless constructor, which makes the dialog modal.
    LoginView loginView = new LoginView(
        new Model() {
            // Log email and rememberThis parameters; the password is masked
            public void initiateLogin(String name, String password, boolean rememberThis) {
              // Prints the name and remember flag while masking the password.
              System.out.println("login " + name + " " + "********" + " " + rememberThis);
            }
          });
    loginView.pack();
    // Blocks until the dialog is disposed, which happens after OK, Cancel, Escape or closing the
    // window. System.exit then ends the process.
    loginView.show();
    System.exit(0);
  }
}

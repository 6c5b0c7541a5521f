/*
 * A dialog that shows three upload options, a destination text field and two check boxes, and
 * hands them to a Model callback when OK is pressed. Each constructor builds the component tree in
 * $$$setupUI$$$, stores the model, then wires the responses in initialize. The setup must come
 * first, since initialize installs contentPane and attaches listeners to the buttons that setup
 * creates. OK passes the current field values to Model.setOptions and disposes the dialog. Cancel,
 * the close box and Escape only dispose, so the model hears nothing. set fills the fields from
 * values given by the caller.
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * View for the upload options.
 */
public class OptionsView extends JDialog {

  /**
   * Root panel built by $$$setupUI$$$ and made the dialog's content pane in initialize; it also
   * carries the Escape key binding.
   */
  private JPanel contentPane;
  private JButton buttonOK;
  private JButton buttonCancel;
  /**
   * Its text goes to the model as typed when OK is pressed; set shows a null destination as an
   * empty field.
   */
  private JTextField destinationField;
  private JCheckBox removeFromTableCheckBox;
  private JCheckBox overwriteOnServerCheckBox;
  /**
   * Model callback interface.
   */
  interface Model {
    /**
     * Called on OK with the options shown.
     */
    void setOptions(String destination, boolean removeFromTable, boolean overwriteOnServer);
  }
  /**
   * Receives options only from onOK; being final, each dialog reports to the one model given to
   * its constructor.
   */
  private final Model optionsModel;

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    contentPane = new JPanel();
    // The options on row 0, the buttons on row 1.
    contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
    // panel1 is the button row: a spacer that wants to grow fills column 0, which pushes the two
    // buttons in column 1 to the right edge.
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    // Row 1 of contentPane, below the options block that sits at row 0.
    contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel panel2 = new JPanel();
    // The first true makes OK and Cancel the same width.
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
    panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        null, null, null));
    buttonOK = new JButton();
    buttonOK.setText("OK");
    buttonOK.setToolTipText("Activate to keep these options");
    panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    buttonCancel = new JButton();
    buttonCancel.setText("Cancel");
    buttonCancel.setToolTipText("Activate to cancel");
    panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // panel3 is a 3-row, 2-column grid: the label sits alone at row 0, column 0, and the field and
    // both check boxes share column 1, so the boxes line up under the field.
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    // Horizontal policy 0 and vertical FIXED keep the options block at its preferred size rather
    // than letting it stretch.
    contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, 0,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("Destination:");
    // ANCHOR_EAST puts the label against the text field beside it.
    panel3.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    destinationField = new JTextField();
    destinationField.setToolTipText("Enter the destination of the uploads");
    // Preferred size 150 by -1 asks for a field 150 pixels wide and leaves its height to the
    // default; WANT_GROW lets it take any spare width in the row.
    panel3.add(destinationField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0,
        null, new Dimension(150, -1), null));
    removeFromTableCheckBox = new JCheckBox();
    removeFromTableCheckBox.setText("Remove files from list after upload");
    panel3.add(removeFromTableCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0,
        null, null, null));
    overwriteOnServerCheckBox = new JCheckBox();
    overwriteOnServerCheckBox.setText("Overwrite files on server");
    panel3.add(overwriteOnServerCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0,
        null, null, null));
  }

  /**
   * Constructor. Lays out the view and registers the response handlers.
   */
  public OptionsView(Frame owner, String title, boolean modal, Model optionsModel) {
    // Java requires super first; title and modality are applied later in initialize, once the
    // components exist.
    super(owner);
    // Must run before initialize, which uses contentPane and the buttons created here.
    $$$setupUI$$$();
    this.optionsModel = optionsModel;
    initialize(title, modal);
  }
  /**
   * Same steps as the Frame constructor, for a dialog owned by another dialog.
   */
  public OptionsView(Dialog owner, String title, boolean modal, Model optionsModel) {
    super(owner);
    $$$setupUI$$$();
    this.optionsModel = optionsModel;
    initialize(title, modal);
  }
  private void initialize(String title, boolean modal) {
    setResizable(false);
    setTitle(title);
    setModal(modal);
    setContentPane(contentPane);
    // Enter in any field presses OK, while Escape, bound below, cancels.
    getRootPane().setDefaultButton(buttonOK);

    buttonOK.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          onOK();
        }
      });

    buttonCancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          onCancel();
        }
      });

    // call onCancel() when cross is clicked
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Because DO_NOTHING_ON_CLOSE is set just above, the close box does nothing on its own; this
    // listener's onCancel is what disposes the dialog.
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
  }

  /**
   * Reads all three values at the moment OK is pressed and reports them before dispose. A modal
   * dialog's show call returns only after the dispose, so the model already has the values by
   * then.
   */
  private void onOK() {
    optionsModel.setOptions(destinationField.getText(), removeFromTableCheckBox.isSelected(),
        overwriteOnServerCheckBox.isSelected());
    dispose();
  }

  /**
   * Discards any edits; the model keeps whatever options it had before.
   */
  private void onCancel() {
    dispose();
  }

  /**
   * Fills the dialog's fields.
   */
  public void set(String destination, boolean removeFromTable, boolean overwriteOnServer) {
    // A null destination shows as an empty field, so pressing OK then reports an empty string, not
    // null.
    destinationField.setText(destination == null ? "" : destination);
    removeFromTableCheckBox.setSelected(removeFromTable);
    overwriteOnServerCheckBox.setSelected(overwriteOnServer);
  }
}

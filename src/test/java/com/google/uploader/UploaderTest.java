/*
 * Checks the start class and the two dialogs. `main` must show a frame titled Uploader that holds
 * a Login... button somewhere in its component tree. The login view's OK button must follow both
 * fields, and a bare name must be passed on with @gmail.com added. The options view must hand its
 * values to its model on OK but not on cancel. Each view is built and clicked inside `onEdt`, its
 * private parts are reached through `field`, and the lists they append to are checked only after
 * `onEdt` returns.
 */
package com.google.uploader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

import static com.google.uploader.UploaderModelTest.field;
import static com.google.uploader.UploaderModelTest.onEdt;
import static com.google.uploader.UploaderModelTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start class and the two dialogs, each built as the window builds it.
 */
public class UploaderTest {

  @Test
  public void mainOpensTheUploaderWindow() throws Exception {
    Uploader.main(new String[0]);
    JFrame frame = (JFrame) showing(JFrame.class);
    try {
      assertEquals("Uploader", frame.getTitle());
      assertTrue(onEdt(() -> frame.isShowing() && hasButton(frame, "Login...")));
    } finally {
      // Disposing in finally keeps a failed assertion from leaving the window open for later
      // tests.
      onEdt(() -> {
        frame.dispose();
        return null;
      });
    }
  }

  /**
   * Depth-first search: since && binds tighter than ||, a child matches either as a JButton with
   * exactly this text or as a container holding one.
   */
  private static boolean hasButton(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof JButton && text.equals(((JButton) child).getText())
          || child instanceof Container && hasButton((Container) child, text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void loginViewNeedsBothFieldsAndAddsGmailToABareName() throws Exception {
    final List<String> logins = new ArrayList<>();
    onEdt(() -> {
      LoginView view = new LoginView((name, password, remember) ->
          logins.add(name + " " + password + " " + remember));
      AbstractButton ok = field(view, "buttonOK");
      // With no password, OK stays disabled; the next steps show that either field being empty
      // disables it.
      view.set("bob", null, true);
      assertFalse(ok.isEnabled());
      ((JTextField) field(view, "passwordField")).setText("pw");
      assertTrue(ok.isEnabled());
      ((JTextField) field(view, "nameField")).setText("");
      assertFalse(ok.isEnabled());
      ((JTextField) field(view, "nameField")).setText("bob");
      ok.doClick();
      return null;
    });
    assertEquals("[bob@gmail.com pw true]", logins.toString());
  }

  @Test
  public void optionsViewHandsItsValuesOnOkAndNothingOnCancel() throws Exception {
    final List<String> options = new ArrayList<>();
    OptionsView.Model model = (destination, remove, overwrite) ->
        options.add(destination + " " + remove + " " + overwrite);
    onEdt(() -> {
      // The cancelled dialog's checkbox change must never reach the model, so only one entry is
      // expected.
      OptionsView cancelled = new OptionsView((Frame) null, "Uploader Options", true, model);
      cancelled.set("here", false, false);
      ((JCheckBox) field(cancelled, "overwriteOnServerCheckBox")).setSelected(true);
      ((AbstractButton) field(cancelled, "buttonCancel")).doClick();

      OptionsView view = new OptionsView((Frame) null, "Uploader Options", true, model);
      view.set("here", true, false);
      assertTrue(((JCheckBox) field(view, "removeFromTableCheckBox")).isSelected());
      ((JTextField) field(view, "destinationField")).setText("there");
      ((JCheckBox) field(view, "overwriteOnServerCheckBox")).setSelected(true);
      ((AbstractButton) field(view, "buttonOK")).doClick();
      return null;
    });
    // "there" comes from the edited field, remove from set, and overwrite from the checkbox.
    assertEquals("[there true true]", options.toString());
  }
}

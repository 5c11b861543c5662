package fzjsf;

import java.awt.Font;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * A JFrame of the given size, centred on the screen, that ends the program when it is closed.
 */
public class JFrameEx extends JFrame {
	public JFrameEx(String title, int width, int height) {
		super(title);
		setSize(width, height);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * Makes the font the default of every Swing component created from now on.
	 */
	public static void InitGlobalFont(Font font) {
		FontUIResource fontResource = new FontUIResource(font);
		for (Object key : Collections.list(UIManager.getDefaults().keys())) {
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, fontResource);
			}
		}
	}

	public void showMessageBox(String message) {
		showMessageBox(message, false);
	}

	/**
	 * Shows the message in a dialog over this window, with the error icon when isError is true.
	 */
	public void showMessageBox(String message, boolean isError) {
		JOptionPane.showMessageDialog(this, message, getTitle(), isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}
}

/*
 * Drives the UhfReaderMain window on the event thread: buttons are found by their text and
 * clicked, private text fields and combo boxes are reached by reflection, and results are checked
 * in the tag table's cells and in the messages the window would have shown. Each test gets a fresh
 * Recording window, and teardown clicks disconnect before disposing it, so no connection carries
 * over to the next test. said() drains the recorded messages, so each assertion sees only what
 * appeared since the previous one.
 */
package demo;

import static demo.COL_DATA.COL_DATA_DATA;
import static demo.COL_DATA.COL_DATA_EPC;
import static demo.COL_DATA.COL_DATA_PC;
import static demo.COL_DATA.COL_DATA_RSSI;
import static demo.COL_DATA.COL_DATA_SESSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.jna.Library;
import com.sun.jna.Native;

import fzjsf.SortTable;

/**
 * Drives the real window against the stand-in reader (stubs/), with the tags of stubs/tags.txt.
 */
class UhfReaderMainTest {
	/**
	 * Written as the spaced upper-case hex pairs the table cells hold, so they compare directly
	 * with cell text.
	 */
	static final String EPC_0 = "E2 80 11 70 00 00 02 0A 1B 2C 3D 4E";
	static final String EPC_1 = "30 08 33 B2 DD D9 01 40 00 00 00 00";
	static final String EPC_2 = "AD 12 34 56 00 00 00 00 00 00 00 01";

	/** The window, with the message boxes it would show recorded. */
	static class Recording extends UhfReaderMain {
		/**
		 * Recorded instead of shown, so no modal dialog blocks a click; the one-argument
		 * showMessageBox in JFrameEx also lands here, since it delegates to this method.
		 */
		final List<String> messages = new ArrayList<>();

		@Override
		public void showMessageBox(String message, boolean isError) {
			messages.add(message);
		}
	}

	/** The C library, to give the stand-in other tags through UHF_TAGS. */
	interface C extends Library {
		/**
		 * Java cannot change its own process environment, so the C library's setenv is called; an
		 * overwrite of 1 replaces any earlier value.
		 */
		C LIBC = Native.load("c", C.class);

		int setenv(String name, String value, int overwrite);

		int unsetenv(String name);
	}

	Recording window;

	@BeforeEach
	void open() {
		// invokeAndWait returns only once the constructor has run, so window is set before the
		// test body starts.
		onEdt(() -> window = new Recording());
	}

	@AfterEach
	void close() {
		// Runs even in tests that never connected, so that a connection one test opens does not
		// carry into the next.
		click("断开");
		onEdt(() -> window.dispose());
	}

	static void onEdt(Runnable action) {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			// Wraps both InterruptedException and the InvocationTargetException that carries an
			// action's failure, so the test fails with the cause attached.
			throw new AssertionError(e);
		}
	}

	static List<Component> components(Container container) {
		List<Component> all = new ArrayList<>();
		for (Component child : container.getComponents()) {
			all.add(child);
			// The cast relies on every child being a Container, as every Swing component is; the
			// walk is depth-first, so a parent comes before its children.
			all.addAll(components((Container) child));
		}
		return all;
	}

	AbstractButton button(String text) {
		// Takes the first match in depth-first order; get() throws when no button has that text,
		// which fails the test.
		return (AbstractButton) components(window.getContentPane()).stream()
				.filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) {
		try {
			// getDeclaredField looks only at UhfReaderMain itself, not at Recording, so renaming
			// one of its private fields breaks these tests.
			java.lang.reflect.Field field = UhfReaderMain.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(window);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void click(String text) {
		onEdt(() -> button(text).doClick());
	}

	void type(String textField, String text) {
		onEdt(() -> this.<JTextField>field(textField).setText(text));
	}

	void choose(String comboBox, String item) {
		// On a non-editable combo box, an item that is not in the list leaves the selection
		// unchanged.
		onEdt(() -> this.<JComboBox<?>>field(comboBox).setSelectedItem(item));
	}

	SortTable table() {
		return field("tableEPCData");
	}

	String cell(int row, COL_DATA column) {
		// The ordinal is the column index only while COL_DATA lists the columns in the order the
		// table appends them.
		return table().GetString(row, column.ordinal());
	}

	/** The messages shown since the last call. */
	List<String> said() {
		// Copied before clearing, so the returned list is not emptied along with the recorded one.
		List<String> messages = new ArrayList<>(window.messages);
		window.messages.clear();
		return messages;
	}

	void connect() {
		click("连接");
		// Any message at all fails here, close to its cause.
		assertEquals(List.of(), said());
	}

	void readTags(String count) {
		type("textFieldReadEPCTimes", count);
		click("读取标签");
	}

	@Test
	void mainOpensTheWindowWithAllItsControls() {
		onEdt(() -> UhfReaderMain.main(new String[0]));
		// Matching the exact class skips the Recording window that open() already made.
		Window main = Arrays.stream(Window.getWindows()).filter(w -> w.getClass() == UhfReaderMain.class && w.isShowing()).findFirst().get();
		Container content = ((UhfReaderMain) main).getContentPane();
		List<Component> controls = components(content);
		// getClass() == JButton.class leaves out check boxes and any JButton subclass.
		assertEquals(25, controls.stream().filter(c -> c.getClass() == JButton.class).count());
		// Every control the window places, in its content pane or in a panel there, has a size.
		assertTrue(controls.stream().filter(c -> c.getParent() == content || c.getParent().getParent() == content)
				.allMatch(c -> !c.isVisible() || c.getWidth() > 0 && c.getHeight() > 0));
		onEdt(main::dispose);
	}

	@Test
	void connectShowsTheDeviceVersionAndAWrongBaudRateFails() {
		choose("baudrateComboBox", "9600");
		click("连接");
		assertEquals(List.of("连接串口失败，请确认串口号以及波特率"), said());
		assertTrue(button("连接").isEnabled());

		choose("baudrateComboBox", "115200");
		connect();
		assertTrue(this.<JLabel>field("deviceTypeLabel").getText().contains("COM3"));
		assertFalse(button("连接").isEnabled());
		assertTrue(button("断开").isEnabled());
	}

	@Test
	void disconnectSwapsTheButtonsBackAndTheReaderStopsAnswering() {
		connect();
		click("断开");
		assertTrue(button("连接").isEnabled());
		assertFalse(button("断开").isEnabled());
		click("保存配置");
		// The failed save shows the reader no longer answers, not merely that the buttons swapped.
		assertEquals(List.of("操作失败"), said());
	}

	@Test
	void readerCallsFailWhenNotConnected() {
		click("设置频率");
		click("设置模式");
		click("设置Q值");
		click("读取标签");
		assertEquals(List.of("设置频率失败", "设置工作模式失败", "设置Q值失败", "读取标签出错"), said());
	}

	@Test
	void setPowerIsSavedAndReadBackAfterReconnecting() {
		connect();
		choose("powerComboBox", "25");
		click("设置功率");
		assertEquals(List.of("设置功率成功"), said());
		// 10 is chosen but never set, so reading back 25 after reconnecting shows both that the
		// set value survived and that reading overwrites the selection.
		choose("powerComboBox", "10");
		click("断开");
		connect();
		click("读取功率");
		assertEquals("25", this.<JComboBox<?>>field("powerComboBox").getSelectedItem());
	}

	@Test
	void setFrequencyAndAutoFrequencyTickIsSetBackWhenRefused() {
		connect();
		choose("frequencyComboBox", "02|美国标准(902-928M)");
		click("设置频率");
		assertEquals(List.of("设置频率成功"), said());
		JCheckBox autoFrequency = field("chckbxAutoFrequency");
		click("自动跳频");
		// Checked after each click, so a tick left on after either refused call fails here.
		assertFalse(autoFrequency.isSelected());
		click("断开");
		click("自动跳频");
		assertFalse(autoFrequency.isSelected());
	}

	@Test
	void setWorkModeFromTheListAndTheQuickButtonsAndSetQ() {
		connect();
		choose("workModeComboBox", "01|防碰撞群读识别");
		click("设置模式");
		click("高速识别");
		click("防碰撞群读识别");
		choose("qValueComboBox", "8");
		click("设置Q值");
		// The two quick mode buttons report the general success text, not the mode text.
		assertEquals(List.of("设置模式成功", "操作成功", "操作成功", "设置Q值成功"), said());
	}

	@Test
	void aSleepingReaderAnswersNothingUntilItIsConnectedAgain() {
		connect();
		click("保存配置");
		click("休眠设备");
		click("设置休眠");
		click("保存配置");
		// Once asleep, both set-sleep and save fail; only a fresh connect makes the reader answer
		// again.
		assertEquals(List.of("操作成功", "休眠成功", "操作失败", "操作失败"), said());
		click("断开");
		connect();
		click("设置休眠");
		assertEquals(List.of("操作成功"), said());
	}

	@Test
	void readTagsAddsARowATagAndSelectsTheLast() {
		connect();
		readTags("abc");
		// Non-numeric text is replaced by 1, so this read adds one row and the next adds three: 1
		// + 3 = 4 rows, with the last, index 3, selected.
		assertEquals("1", this.<JTextField>field("textFieldReadEPCTimes").getText());
		readTags("3");
		assertEquals(List.of(), said());
		assertEquals(4, table().getRowCount());
		assertEquals(3, table().getSelectedRow());
		assertEquals(List.of("30 00", EPC_0, "-52"), List.of(cell(0, COL_DATA_PC), cell(0, COL_DATA_EPC), cell(0, COL_DATA_RSSI)));
		// After the first row the order of tags is not fixed, hence a set.
		assertEquals(Set.of(EPC_0, EPC_1, EPC_2), Set.of(cell(1, COL_DATA_EPC), cell(2, COL_DATA_EPC), cell(3, COL_DATA_EPC)));

		click("断开");
		// The finally clears the variable even if connecting fails, so later connects use the
		// default tags again.
		C.LIBC.setenv("UHF_TAGS", "no-such-file", 1);
		try {
			connect();
		} finally {
			C.LIBC.unsetenv("UHF_TAGS");
		}
		readTags("1");
		assertEquals(List.of("读取标签出错"), said());
		// Off the event thread, so that a read that never ends fails here and leaves the window free.
		type("textFieldReadEPCTimes", "3");
		// The click runs on a separate thread, which is abandoned after 10 seconds; the row count
		// staying at 4 shows the failed reads added no rows.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> button("读取标签").doClick());
		assertEquals(List.of(), said());
		assertEquals(4, table().getRowCount());
	}

	@Test
	void choosingARowSelectsThatTag() {
		connect();
		click("选中标签");
		assertEquals(List.of("请先选中一行标签"), said());

		readTags("3");
		choose("comboBoxDataSession", "EPC");
		onEdt(() -> table().selectRow(0));
		click("读取标签数据");
		// endsWith, because the EPC bank holds the CRC and PC words ahead of the EPC.
		assertTrue(cell(0, COL_DATA_DATA).endsWith(EPC_0));
		onEdt(() -> table().selectRow(1));
		click("选中标签");
		click("读取标签数据");
		assertTrue(cell(1, COL_DATA_DATA).endsWith(EPC_1));
		assertEquals(List.of(), said());
	}

	@Test
	void readTagDataStopsAtTheEndOfTheBank() {
		connect();
		readTags("1");
		click("读取标签数据");
		assertEquals("User", cell(0, COL_DATA_SESSION));
		// The User bank reads as 36 bytes (18 words) and the Reserved bank as 8 bytes, the 4-byte
		// kill and access passwords, so a read stops at the bank's end.
		assertEquals(("00 ".repeat(36)).trim(), cell(0, COL_DATA_DATA));
		choose("comboBoxDataSession", "Reserved");
		click("读取标签数据");
		assertEquals("Reserved", cell(0, COL_DATA_SESSION));
		assertEquals("00 00 00 00 00 00 00 00", cell(0, COL_DATA_DATA));
	}

	@Test
	void writeTagDataAtTheAddressAndItsInputMessages() {
		connect();
		click("写入标签数据");
		readTags("1");
		type("textFieldWriteLabelData", " ");
		click("写入标签数据");
		type("textFieldWriteLabelData", "01 02 03 04");
		// "02" is refused as an address, while "00 02" is accepted.
		type("textFieldWriteAddress", "02");
		click("写入标签数据");
		type("textFieldWriteAddress", "00 02");
		click("写入标签数据");
		assertEquals(List.of("请先选中表格中的一行记录，需要选择标签后方可写入数据", "请输入标签数据", "请输入写入地址，格式为:0000，或00 00", "写入数据成功"), said());
		// Word address 2 is byte offset 2 × 2 = 4, so the four written bytes follow four zero
		// bytes.
		assertTrue(cell(0, COL_DATA_DATA).startsWith("00 00 00 00 01 02 03 04 00 00"));
	}

	@Test
	void eraseUserAndEpcData() {
		connect();
		readTags("1");
		click("写入标签数据");
		// No data is typed here, so the text the field starts with is what gets written.
		assertTrue(cell(0, COL_DATA_DATA).startsWith("01 02 03 04"));
		click("擦除USER区数据");
		assertEquals(("00 ".repeat(36)).trim(), cell(0, COL_DATA_DATA));
		click("擦除EPC区数据");
		click("选中标签");
		assertEquals(List.of("写入数据成功", "擦除USER区数据成功", "擦除EPC区数据成功", "标签选择失败"), said());
	}

	@Test
	void aLockedBankRefusesAWriteWithTheWrongPasswordUntilUnlocked() {
		connect();
		readTags("1");
		choose("comboBoxDataSession", "Reserved");
		click("锁定标签");
		type("textFieldAccessPwdForLabel", "12 34 56 78");
		click("写入标签数据");
		type("textFieldAccessPwdForLabel", "00 00 00 00");
		click("解锁标签");
		type("textFieldAccessPwdForLabel", "12 34 56 78");
		click("写入标签数据");
		type("textFieldLockEPC", "");
		click("锁定标签");
		// With the Reserved bank locked, writing with access password 12 34 56 78 is refused;
		// after unlocking with 00 00 00 00 the same write succeeds, and an empty lock EPC only
		// prompts.
		assertEquals(List.of("UhfLockMemByEPC锁定成功", "定稿数据失败，错误码为：4", "UnLockMemByEPC解锁成功", "写入数据成功", "请输入锁定标签"), said());
	}

	@Test
	void aKilledTagNoLongerAnswers() {
		connect();
		readTags("3");
		choose("comboBoxDataSession", "Reserved");
		type("textFieldWriteLabelData", "11 22 33 44");
		click("写入标签数据");
		click("Kill标签");
		type("textFieldAccessPwdForLabel", "11 22 33 44");
		click("Kill标签");
		// Writing 11 22 33 44 to the start of the Reserved bank sets the kill password, so killing
		// with the field's first password fails with 16 and killing with the new one succeeds.
		assertEquals(List.of("写入数据成功", "KillTagByEPC失败，错误码为:16", "KillTagByEPC成功"), said());
		readTags("3");
		for (int row = 3; row < 6; row++) {
			assertNotEquals(EPC_2, cell(row, COL_DATA_EPC));
		}
	}

	@Test
	void readProtectionHidesTheDataUntilCancelled() {
		connect();
		readTags("1");
		type("textFieldAccessPwdForLabel", "12 34 56 78");
		click("设置读保护");
		type("textFieldAccessPwdForLabel", "00 00 00 00");
		click("设置读保护");
		click("读取标签数据");
		// While read protection is set, the data read leaves the cell empty instead of showing a
		// message.
		assertEquals("", cell(0, COL_DATA_DATA));
		click("取消读保护");
		click("读取标签数据");
		assertFalse(cell(0, COL_DATA_DATA).isEmpty());
		assertEquals(List.of("设置读保护失败，请确认标签密码，错误码为:16", "设置读保护成功", "取消读保护成功"), said());
	}

	@Test
	void easAlarmSoundsWhileATagHasEasSet() {
		connect();
		readTags("1");
		click("蜂鸣器");
		choose("comboBoxPSF", "1");
		click("设置EAS");
		click("蜂鸣器");
		choose("comboBoxPSF", "0");
		click("设置EAS");
		click("蜂鸣器");
		// The alarm call succeeds only between setting PSF to 1 and setting it back to 0.
		assertEquals(List.of("操作失败", "设置EAS成功", "操作成功", "设置EAS成功", "操作失败"), said());
	}
}

/*
 * Swing window that drives a UHF tag reader through one UhfReader instance: it connects over a
 * serial port, changes reader settings, runs single-tag inventories into a table and runs memory,
 * lock, kill, protection and EAS operations. Every handler calls the shared mReader, and none
 * checks whether Connect has succeeded first. The table's selected row links the operations:
 * selecting it calls selectLabel, which passes that row's EPC to AddFilter; lock and unlock take
 * their EPC from it; readLabelData writes the chosen bank and its hex data back into it. Writes
 * and the USER erase call readLabelData again so the row shows fresh data.
 */
package demo;

import com.sun.jna.ptr.ByteByReference;

import fzjsf.JFrameEx;
import fzjsf.SortTable;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uhf.UhfReader;

public class UhfReaderMain extends JFrameEx {
	/**
	 * The one reader handle used by every handler; Connect and Disconnect open and close its port,
	 * and every other call goes through this same instance.
	 */
	private UhfReader mReader = new UhfReader();
	private JTextField portTextField = new JTextField();
	private JComboBox<String> baudrateComboBox = new JComboBox<String>();
	private JButton btnConnect = new JButton("连接");
	private JButton btnDisconnect = new JButton("断开");
	private JLabel deviceTypeLabel = new JLabel("设备类型");

	private final JLabel labelPower = new JLabel("功率：");
	private final JButton buttonGetPower = new JButton("读取功率");
	private final JButton buttonSetPower = new JButton("设置功率");
	private final JComboBox<String> powerComboBox = new JComboBox<String>();
	private final JComboBox<String> frequencyComboBox = new JComboBox<String>();
	private final JLabel labelFrequency = new JLabel("频率：");
	private final JButton buttonSetFrequency = new JButton("设置频率");
	private final JCheckBox chckbxAutoFrequency = new JCheckBox("自动跳频");
	private final JLabel labelWorkMode = new JLabel("识别模式：");
	private final JComboBox<String> workModeComboBox = new JComboBox<String>();
	private final JButton buttonSetWorkMode = new JButton("设置模式");
	private final JLabel lblQ = new JLabel("Q值：");
	private final JComboBox<String> qValueComboBox = new JComboBox<String>();
	private final JButton btnSetQValue = new JButton("设置Q值");
	private final JButton btnSleep = new JButton("休眠设备");

	/**
	 * One row per successful inventory. The selected row supplies the EPC for filtering, locking
	 * and unlocking, and receives the data read back.
	 */
	private SortTable tableEPCData = null;

	private final JButton buttonReadLabelData = new JButton("读取标签数据");
	private JTextField textFieldAccessPwdForLabel;
	private final JLabel labelDataSession = new JLabel("选择存储区：");
	private final JComboBox<String> comboBoxDataSession = new JComboBox<String>();
	/**
	 * Inventory attempts per press of the read button; text that is not a positive number is reset
	 * to 1 when the button is pressed.
	 */
	private JTextField textFieldReadEPCTimes;
	private final JLabel labelWriteLabelData = new JLabel("写入数据：");
	private final JTextField textFieldWriteLabelData = new JTextField();
	private final JLabel labelWriteAddress = new JLabel("写入地址偏移：");
	private final JTextField textFieldWriteAddress = new JTextField();

	/**
	 * Lock area text, passed unchanged to both the lock and the unlock call; only an empty value
	 * is rejected here.
	 */
	private JTextField textFieldLockEPC;
	private final JButton buttonUnlockEPC = new JButton("解锁标签");
	private final JButton btnEraseUserData = new JButton("擦除USER区数据");
	private final JButton btnEraseEPCData = new JButton("擦除EPC区数据");
	private final JButton btnKillLabel = new JButton("Kill标签");
	private final JButton buttonSetReadProtect = new JButton("设置读保护");
	private final JButton buttonCancelReadProtect = new JButton("取消读保护");
	/**
	 * Its selected index, not its text, is sent as the EAS value; the entries "0" and "1" make the
	 * two equal.
	 */
	private JComboBox<String> comboBoxPSF = new JComboBox<String>();
	private final JButton buttonAlarm = new JButton("蜂鸣器");
	private final JButton buttonSetModeHighSpeed = new JButton("高速识别");
	private final JButton buttonSetModeStable = new JButton("防碰撞群读识别");
	private final JButton buttonSaveConfig = new JButton("保存配置");
	private final JButton buttonSleepDevice = new JButton("设置休眠");
	
	public UhfReaderMain()
	{		
		super("UhfReader Demo", 800, 600);
		
		JFrameEx.InitGlobalFont(new Font("宋体", Font.PLAIN, 14));
		
		// With no layout manager each component must be placed by its own setBounds call; a
		// component added without bounds has zero size and does not show.
		getContentPane().setLayout(null);

		JLabel portLabel = new JLabel("端口：");
		portLabel.setBounds(10, 10, 42, 25);
		getContentPane().add(portLabel);

		portTextField.setText("COM3");
		portTextField.setBounds(62, 12, 66, 21);
		getContentPane().add(portTextField);
		portTextField.setColumns(10);

		JLabel baudrateLabel = new JLabel("波特率：");
		baudrateLabel.setBounds(138, 10, 58, 25);
		getContentPane().add(baudrateLabel);

		// The order of these entries is tied to the code array in the connect handler; index 3
		// makes 115200 the default.
		baudrateComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "9600", "19200", "57600", "115200" }));
		baudrateComboBox.setSelectedIndex(3);
		baudrateComboBox.setBounds(206, 12, 86, 21);
		getContentPane().add(baudrateComboBox);

		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Maps the baud-rate list position to the code passed to Connect. For example,
				// "115200" at index 3 sends 6. This array must keep the same order and length as
				// the baud-rate list above.
				int baudrates[] = { 0, 2, 4, 6 };
				// With no selection (-1) or an index past the array, it returns without a message
				// and without trying to connect.
				int selIndex = baudrateComboBox.getSelectedIndex();
				if (selIndex < 0 || selIndex >= baudrates.length)
					return;

				// 连接串口
				if (!mReader.Connect(portTextField.getText(), baudrates[selIndex])) {
					showMessageBox("连接串口失败，请确认串口号以及波特率", true);
					return;
				}

				// The buttons swap only after a successful connect, so a failed attempt leaves
				// Connect enabled for another try.
				btnConnect.setEnabled(false);
				btnDisconnect.setEnabled(true);

				// The version text from the reader goes straight into the label at the top right.
				getDeviceInfo();
			}
		});
		btnConnect.setBounds(302, 11, 66, 23);
		getContentPane().add(btnConnect);

		btnDisconnect.setEnabled(false);
		btnDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 断开串口
				mReader.Disconnect();

				// The buttons are reset without checking the result of Disconnect.
				btnConnect.setEnabled(true);
				btnDisconnect.setEnabled(false);
			}
		});
		btnDisconnect.setBounds(379, 11, 66, 23);
		getContentPane().add(btnDisconnect);

		deviceTypeLabel.setBounds(555, 10, 156, 25);
		getContentPane().add(deviceTypeLabel);

		labelPower.setBounds(10, 45, 42, 25);
		getContentPane().add(labelPower);

		buttonGetPower.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The returned power is turned into text to select the matching entry; a value
				// outside "10" to "30" matches none, and because the list is not editable the
				// current selection stays as it was.
				int power = mReader.GetPower();
				powerComboBox.setSelectedItem(Integer.toString(power));
			}
		});
		buttonGetPower.setBounds(138, 46, 86, 23);
		getContentPane().add(buttonGetPower);

		buttonSetPower.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The list holds only numeric strings, so parsing cannot throw. The value is saved
				// with SaveConfig only when SetPower succeeds; a failure shows no message.
				int power = Integer.parseInt((String) powerComboBox.getSelectedItem());
				if (mReader.SetPower(power)) {
					SaveConfig();
					showMessageBox("设置功率成功");
				}
			}
		});
		buttonSetPower.setBounds(234, 46, 86, 23);
		getContentPane().add(buttonSetPower);

		powerComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30" }));
		powerComboBox.setSelectedIndex(0);
		powerComboBox.setBounds(62, 47, 66, 21);
		getContentPane().add(powerComboBox);

		// Each entry starts with the numeric region code sent to the reader, then "|" and a label;
		// the set-frequency handler parses only the part before "|".
		frequencyComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "01|中国标准(920-925M)", "04|中国标准(840-845M)", "03|欧洲标准(865-868M)", "02|美国标准(902-928M)", "06|韩国标准(917-923M)" }));
		frequencyComboBox.setSelectedIndex(0);
		frequencyComboBox.setBounds(393, 46, 148, 21);
		getContentPane().add(frequencyComboBox);

		labelFrequency.setBounds(344, 44, 42, 25);
		getContentPane().add(labelFrequency);

		buttonSetFrequency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String freqStr = (String) frequencyComboBox.getSelectedItem();
				// split takes a regular expression, so "|" is escaped. For "04|中国标准(840-845M)" the
				// first part is "04", which parses to 4 and is passed to SetFrequency.
				String strArray[] = freqStr.split("\\|");
				freqStr = strArray[0];
				int frequencyIndex = Integer.parseInt(freqStr);
				if (!mReader.SetFrequency(frequencyIndex)) {
					showMessageBox("设置频率失败", true);
				} else {
					showMessageBox("设置频率成功");
				}
			}
		});
		buttonSetFrequency.setBounds(555, 45, 86, 23);
		getContentPane().add(buttonSetFrequency);

		chckbxAutoFrequency.setSelected(true);
		chckbxAutoFrequency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When the listener runs, the click has already toggled the box, so isSelected is
				// the requested state. On failure the box is flipped back to match the reader; on
				// success the setting is saved.
				if (!mReader.AutoFrequency(chckbxAutoFrequency.isSelected())) {
					chckbxAutoFrequency.setSelected(!chckbxAutoFrequency.isSelected());
				} else {
					SaveConfig();
				}
			}
		});
		chckbxAutoFrequency.setBounds(647, 45, 86, 23);
		getContentPane().add(chckbxAutoFrequency);

		labelWorkMode.setBounds(10, 80, 73, 25);
		getContentPane().add(labelWorkMode);

		// Same code|label format as the frequency list; "01|防碰撞群读识别" yields mode 1 in the handler
		// below.
		workModeComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "00|高速识别", "01|防碰撞群读识别" }));
		workModeComboBox.setSelectedIndex(0);
		workModeComboBox.setBounds(84, 82, 112, 21);
		getContentPane().add(workModeComboBox);

		buttonSetWorkMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String workModeStr = (String) workModeComboBox.getSelectedItem();
				// "00|高速识别" splits to "00", which parses to mode 0; the mode is saved only if
				// SetMode succeeds.
				String strArray[] = workModeStr.split("\\|");
				workModeStr = strArray[0];
				int workModeIndex = Integer.parseInt(workModeStr);
				if (!mReader.SetMode(workModeIndex)) {
					showMessageBox("设置工作模式失败", true);
					return;
				}

				SaveConfig();
				showMessageBox("设置模式成功");
			}
		});
		buttonSetWorkMode.setBounds(206, 81, 86, 23);
		getContentPane().add(buttonSetWorkMode);

		lblQ.setBounds(302, 79, 42, 25);
		getContentPane().add(lblQ);

		qValueComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2", "3", "4", "5", "6", "7", "8" }));
		qValueComboBox.setSelectedIndex(0);
		qValueComboBox.setBounds(339, 82, 42, 21);
		getContentPane().add(qValueComboBox);

		btnSetQValue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The entries 1 to 8 are sent as shown; the value is saved only if SelectQ
				// succeeds.
				int qVal = Integer.parseInt((String) qValueComboBox.getSelectedItem());
				if (!mReader.SelectQ(qVal)) {
					showMessageBox("设置Q值失败", true);
					return;
				}

				SaveConfig();
				showMessageBox("设置Q值成功");
			}
		});
		btnSetQValue.setBounds(393, 81, 86, 23);
		getContentPane().add(btnSetQValue);

		btnSleep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Only success is reported. The sleep button in the lower panel makes the same
				// call and reports both outcomes.
				if (mReader.Sleep()) {
					showMessageBox("休眠成功");
				}
			}
		});
		btnSleep.setBounds(455, 11, 86, 23);
		getContentPane().add(btnSleep);

		// 创建表格
		tableEPCData = new SortTable();
		// The column order here must match the ordinals of the COL_DATA constants, since every
		// GetString and SetString call uses an ordinal as its column index.
		tableEPCData.AppendColumns(new String[] { "PC号", "EPC标签号", "RSSI", "存储区", "数据", "错误代码", });
		tableEPCData.offsetColumnWidths(new int[] { -30, 150, -20, 0, 80 });
		tableEPCData.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skipping adjusting events means selectLabel, and so AddFilter, runs once for
				// each finished selection change and not for each event during a mouse drag.
				if (e.getValueIsAdjusting()) {
					return;
				}

				selectLabel();
			}

		});
		JScrollPane tableEPCScroll = new JScrollPane(tableEPCData);
		tableEPCScroll.setBounds(10, 127, 647, 160);
		getContentPane().add(tableEPCScroll);

		JButton buttonReadEPC = new JButton("读取标签");
		buttonReadEPC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int readCount = 0;

				try {
					// Blank or non-numeric text leaves readCount at 0, which the next check turns
					// into 1.
					readCount = Integer.parseInt(textFieldReadEPCTimes.getText());
				} catch (NumberFormatException e1) {
				}

				if (readCount <= 0) {
					readCount = 1;
					// The corrected count is written back so the field shows the count actually
					// used.
					textFieldReadEPCTimes.setText(Integer.toString(readCount));
				}

				int row = -1;
				// Failed inventories retried so far, at most readCount, so the loop ends with no tag in range.
				int retries = 0;

				for (int i = 0; i < readCount; i++) {
					StringBuffer PC = new StringBuffer();
					StringBuffer EPC = new StringBuffer();
					StringBuffer RSSI = new StringBuffer();
					// Each successful inventory appends a new row, even for an EPC already in the
					// table, and row keeps the index of the last row added.
					if (mReader.InventorySingleTag(PC, EPC, RSSI)) {
						row = tableEPCData.AddNew();
						tableEPCData.SetString(row, COL_DATA.COL_DATA_PC.ordinal(), PC.toString());
						tableEPCData.SetString(row, COL_DATA.COL_DATA_EPC.ordinal(), EPC.toString());
						tableEPCData.SetString(row, COL_DATA.COL_DATA_RSSI.ordinal(), RSSI.toString());
					} else {
						// With a single attempt, a failure is reported at once and no row is
						// selected.
						if (readCount == 1) {
							showMessageBox("读取标签出错");
							return;
						} else {
							// At i of 2 or more, a failed inventory does not use up an attempt, up
							// to readCount retries in all. Failures at i = 0 or 1 are counted like
							// reads.
							if (i > 1 && retries++ < readCount) {
								// With readCount 3 and every attempt failing, i = 0 and 1 are used
								// up, then i = 2 is retried while retries is 0, 1 and 2. The
								// fourth failure there fails the test, so the loop ends after six
								// inventory calls in all.
								i--;
							}
						}
					}
				}

				if (row >= 0) {
					// Only the last row read is selected; when every inventory fails, row stays -1
					// and the selection is left as it was.
					tableEPCData.selectRow(row);
				}
			}
		});
		buttonReadEPC.setBounds(667, 157, 107, 23);
		getContentPane().add(buttonReadEPC);

		JButton buttonSelectEPC = new JButton("选中标签");
		buttonSelectEPC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends the filter for the current row again without a selection change; with no
				// row selected it shows a message instead.
				selectLabel();
			}
		});
		buttonSelectEPC.setBounds(667, 190, 107, 23);
		getContentPane().add(buttonSelectEPC);

		JPanel panelEPCReadWrite = new JPanel();
		panelEPCReadWrite.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "EPC数据读写", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelEPCReadWrite.setBounds(10, 297, 764, 88);
		getContentPane().add(panelEPCReadWrite);
		panelEPCReadWrite.setLayout(null);

		buttonReadLabelData.setBounds(348, 22, 131, 23);
		panelEPCReadWrite.add(buttonReadLabelData);

		JLabel labelAccessPwd = new JLabel("标签密码：");
		labelAccessPwd.setBounds(178, 21, 76, 25);
		panelEPCReadWrite.add(labelAccessPwd);

		textFieldAccessPwdForLabel = new JTextField();
		// The password text is passed as typed, with no local check, to every read, write, erase,
		// lock, unlock, kill, protection and EAS call.
		textFieldAccessPwdForLabel.setText("00 00 00 00");
		textFieldAccessPwdForLabel.setColumns(10);
		textFieldAccessPwdForLabel.setBounds(251, 23, 87, 21);
		panelEPCReadWrite.add(textFieldAccessPwdForLabel);

		labelDataSession.setBounds(8, 22, 87, 25);
		panelEPCReadWrite.add(labelDataSession);
		
		comboBoxDataSession.setModel(new DefaultComboBoxModel<String>(new String[] {"Reserved", "EPC", "TID", "User"}));
		// Index 3 selects User by default; getDataSession turns this index into the bank code sent
		// with reads and writes.
		comboBoxDataSession.setSelectedIndex(3);
		comboBoxDataSession.setBounds(102, 24, 66, 21);
		panelEPCReadWrite.add(comboBoxDataSession);

		labelWriteLabelData.setBounds(178, 53, 76, 25);
		panelEPCReadWrite.add(labelWriteLabelData);

		textFieldWriteLabelData.setText("01 02 03 04");
		textFieldWriteLabelData.setColumns(10);
		textFieldWriteLabelData.setBounds(251, 55, 87, 21);
		panelEPCReadWrite.add(textFieldWriteLabelData);

		JButton buttonWriteLabelData = new JButton("写入标签数据");
		buttonWriteLabelData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String data = textFieldWriteLabelData.getText();
				byte[] writeData = UhfReader.getBytesFromHexString(data);
				// A null result from the hex parser is treated as no usable data.
				if (writeData == null) {
					showMessageBox("请输入标签数据");
					return;
				}
				// Tag memory is written in whole words of 2 bytes.
				if (writeData.length % 2 != 0) {
					showMessageBox("请输入偶数个字节的标签数据");
					return;
				}
				
				// The selected row's EPC is not passed to WriteDataByEPC; the row check below only
				// requires that some row is selected.
				int dataSession = getDataSession();

				int rowIndex = tableEPCData.getSelectedRow();
				if (rowIndex < 0) {
					showMessageBox("请先选中表格中的一行记录，需要选择标签后方可写入数据");
					return;
				}

				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference writeErrorCode = new ByteByReference();
				String writeAddress = textFieldWriteAddress.getText();
				// Only the length is checked: "0000" and "00 00" both pass, and the text goes to
				// WriteDataByEPC without being parsed here.
				if (writeAddress.length() < 4) {
					showMessageBox("请输入写入地址，格式为:0000，或00 00", true);
					return;
				}
				
				// Passes half the byte count. For example, "01 02 03 04" is 4 bytes, giving 2.
				if (mReader.WriteDataByEPC(labelAccessPwd, dataSession, writeAddress, writeData.length / 2, writeData, writeErrorCode) > 0) {
					// After a successful write the selected row is read again, so the table shows
					// the stored data for the bank chosen in the list.
					readLabelData();
					showMessageBox("写入数据成功");
				} else {
					// The call fills the error code through the ByteByReference, and string
					// concatenation prints it as a signed decimal byte.
					showMessageBox("定稿数据失败，错误码为：" + writeErrorCode.getValue(), true);
				}
			}
		});
		buttonWriteLabelData.setBounds(348, 55, 131, 23);
		panelEPCReadWrite.add(buttonWriteLabelData);

		labelWriteAddress.setBounds(8, 53, 100, 25);
		panelEPCReadWrite.add(labelWriteAddress);

		textFieldWriteAddress.setToolTipText("2字节地址");
		textFieldWriteAddress.setText("00 00");
		textFieldWriteAddress.setColumns(10);
		textFieldWriteAddress.setBounds(102, 55, 66, 21);
		panelEPCReadWrite.add(textFieldWriteAddress);

		// 清除用户区数据
		btnEraseUserData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference uErrorCode = new ByteByReference();
				// 3是操作USER区域，1是操作EPC区域
				if (mReader.EraseDataByEPC(labelAccessPwd, 3, uErrorCode) > 0) {
					// The row is read again after a USER erase, but readLabelData reads whichever
					// bank is chosen in the list, which need not be User.
					readLabelData();
					showMessageBox("擦除USER区数据成功");
				} else {
					showMessageBox("擦除USER区数据失败，错误码为:" + uErrorCode.getValue(), true);
				}
			}
		});
		btnEraseUserData.setBounds(500, 22, 131, 23);
		panelEPCReadWrite.add(btnEraseUserData);

		// 清除EPC区数据
		btnEraseEPCData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference uErrorCode = new ByteByReference();
				// 3是操作USER区域，1是操作EPC区域
				if (mReader.EraseDataByEPC(labelAccessPwd, 1, uErrorCode) > 0) {
					// Unlike the USER erase, this branch does not read the row again, so the table
					// keeps its earlier data.
					showMessageBox("擦除EPC区数据成功");
				} else {
					showMessageBox("擦除EPC区数据失败，错误码为:" + uErrorCode.getValue(), true);
				}
			}
		});
		btnEraseEPCData.setBounds(500, 54, 131, 23);
		panelEPCReadWrite.add(btnEraseEPCData);

		JLabel labelReadLabelTimes = new JLabel("读次数：");
		labelReadLabelTimes.setBounds(670, 123, 63, 25);
		getContentPane().add(labelReadLabelTimes);

		textFieldReadEPCTimes = new JTextField();
		textFieldReadEPCTimes.setText("1");
		textFieldReadEPCTimes.setColumns(10);
		textFieldReadEPCTimes.setBounds(732, 124, 42, 21);
		getContentPane().add(textFieldReadEPCTimes);

		JPanel panelEPCOtherOperation = new JPanel();
		panelEPCOtherOperation.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "EPC其它操作", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelEPCOtherOperation.setBounds(10, 395, 764, 88);
		getContentPane().add(panelEPCOtherOperation);
		panelEPCOtherOperation.setLayout(null);

		JLabel labelLockEPC = new JLabel("锁定区间：");
		labelLockEPC.setBounds(10, 20, 76, 25);
		panelEPCOtherOperation.add(labelLockEPC);

		textFieldLockEPC = new JTextField();
		textFieldLockEPC.setText("020080");
		textFieldLockEPC.setColumns(10);
		textFieldLockEPC.setBounds(83, 22, 87, 21);
		panelEPCOtherOperation.add(textFieldLockEPC);

		JButton buttonLockEPC = new JButton("锁定标签");
		buttonLockEPC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String lockArea = textFieldLockEPC.getText();
				// compareTo("") is 0 only for empty text; a value of spaces passes and goes on to
				// the reader.
				if (lockArea.compareTo("") == 0) {
					showMessageBox("请输入锁定标签");
					return;
				}

				int rowIndex = tableEPCData.getSelectedRow();
				if (rowIndex < 0) {
					showMessageBox("请先选中表格中的一行记录，需要选择标签后方可写入数据");
					return;
				}

				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference lockErrorCode = new ByteByReference();
				String writeAddress = textFieldWriteAddress.getText();
				if (writeAddress.length() < 4) {
					showMessageBox("请输入写入地址，格式为:0000，或00 00", true);
					return;
				}

				// The EPC text from the selected row identifies the tag; the area text and the
				// password are passed unchanged.
				String EPC = tableEPCData.GetString(rowIndex, COL_DATA.COL_DATA_EPC.ordinal());
				if (mReader.LockMemByEPC(EPC, labelAccessPwd, lockArea, lockErrorCode)) {
					showMessageBox("UhfLockMemByEPC锁定成功");
				} else {
					showMessageBox("UhfLockMemByEPC锁定失败，错误码为:" + lockErrorCode.getValue(), true);
				}
			}
		});
		buttonLockEPC.setBounds(180, 21, 92, 23);
		panelEPCOtherOperation.add(buttonLockEPC);

		buttonUnlockEPC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Makes the same checks as the lock handler and calls UnLockMemByEPC with the same
				// arguments.
				String lockArea = textFieldLockEPC.getText();
				if (lockArea.compareTo("") == 0) {
					showMessageBox("请输入解锁标签");
					return;
				}

				int rowIndex = tableEPCData.getSelectedRow();
				if (rowIndex < 0) {
					showMessageBox("请先选中表格中的一行记录，需要选择标签后方可写入数据");
					return;
				}

				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference lockErrorCode = new ByteByReference();
				String writeAddress = textFieldWriteAddress.getText();
				if (writeAddress.length() < 4) {
					showMessageBox("请输入写入地址，格式为:0000，或00 00", true);
					return;
				}

				String EPC = tableEPCData.GetString(rowIndex, COL_DATA.COL_DATA_EPC.ordinal());
				if (mReader.UnLockMemByEPC(EPC, labelAccessPwd, lockArea, lockErrorCode)) {
					showMessageBox("UnLockMemByEPC解锁成功");
				} else {
					showMessageBox("UnLockMemByEPC解锁失败，错误码为:" + lockErrorCode.getValue(), true);
				}
			}
		});
		buttonUnlockEPC.setBounds(282, 21, 87, 23);
		panelEPCOtherOperation.add(buttonUnlockEPC);

		btnKillLabel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference uErrorCode = new ByteByReference();
				// Only the password and the error-code holder are passed; no EPC from the table is
				// given to KillTagByEPC.
				if (mReader.KillTagByEPC(labelAccessPwd, uErrorCode)) {
					showMessageBox("KillTagByEPC成功");
				} else {
					showMessageBox("KillTagByEPC失败，错误码为:" + uErrorCode.getValue(), true);
				}
			}
		});
		btnKillLabel.setBounds(379, 21, 87, 23);
		panelEPCOtherOperation.add(btnKillLabel);

		buttonSetReadProtect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference uErrorCode = new ByteByReference();
				// 1 turns read protection on; the cancel handler below passes 0 with the same
				// password field.
				if (mReader.SetReadProtect(labelAccessPwd, 1, uErrorCode)) {
					showMessageBox("设置读保护成功");
				} else {
					showMessageBox("设置读保护失败，请确认标签密码，错误码为:" + uErrorCode.getValue(), true);
				}
			}
		});
		buttonSetReadProtect.setBounds(524, 21, 110, 23);
		panelEPCOtherOperation.add(buttonSetReadProtect);

		buttonCancelReadProtect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference uErrorCode = new ByteByReference();
				if (mReader.SetReadProtect(labelAccessPwd, 0, uErrorCode)) {
					showMessageBox("取消读保护成功");
				} else {
					showMessageBox("取消读保护失败，请确认标签密码，错误码为:" + uErrorCode.getValue(), true);
				}
			}
		});
		buttonCancelReadProtect.setBounds(644, 21, 110, 23);
		panelEPCOtherOperation.add(buttonCancelReadProtect);

		JLabel labelSetEas = new JLabel("设置EAS(PSF值)：");
		labelSetEas.setBounds(10, 55, 118, 25);
		panelEPCOtherOperation.add(labelSetEas);

		comboBoxPSF.setModel(new DefaultComboBoxModel<String>(new String[] { "0", "1" }));
		comboBoxPSF.setSelectedIndex(0);
		comboBoxPSF.setBounds(127, 57, 43, 21);
		panelEPCOtherOperation.add(comboBoxPSF);

		JButton btnSetEas = new JButton("设置EAS");
		btnSetEas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The index is used as the value, which matches the text only while the entries
				// stay "0" and "1" in that order.
				int configPSF = comboBoxPSF.getSelectedIndex();
				String labelAccessPwd = textFieldAccessPwdForLabel.getText();
				ByteByReference uErrorCode = new ByteByReference();

				if (mReader.ChangeEAS(labelAccessPwd, configPSF, uErrorCode)) {
					showMessageBox("设置EAS成功");
				} else {
					showMessageBox("设置EAS失败，请确认标签密码，错误码为:" + uErrorCode.getValue(), true);
				}
			}
		});
		btnSetEas.setBounds(180, 56, 92, 23);
		panelEPCOtherOperation.add(btnSetEas);

		buttonAlarm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The reader's boolean result chooses between the two messages; nothing in the
				// window changes.
				if (mReader.EASAlarm()) {
					showMessageBox("操作成功");
				} else {
					showMessageBox("操作失败");
				}
			}
		});
		buttonAlarm.setBounds(644, 56, 110, 23);
		panelEPCOtherOperation.add(buttonAlarm);

		buttonSaveConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saves the current reader settings on demand; the power, Q, work-mode and
				// auto-frequency handlers also call SaveConfig after a successful change.
				if (mReader.SaveConfig()) {
					showMessageBox("操作成功");
				} else {
					showMessageBox("操作失败");
				}
			}
		});
		buttonSaveConfig.setBounds(524, 56, 110, 23);
		panelEPCOtherOperation.add(buttonSaveConfig);

		buttonSleepDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (mReader.Sleep()) {
					showMessageBox("操作成功");
				} else {
					showMessageBox("操作失败");
				}
			}
		});
		buttonSleepDevice.setBounds(379, 56, 87, 23);
		panelEPCOtherOperation.add(buttonSleepDevice);

		buttonSetModeHighSpeed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Mode 0 is the same code as the "00" entry in the work-mode list, but this button
				// does not call SaveConfig afterwards.
				if (mReader.SetMode(0)) {
					showMessageBox("操作成功");
				} else {
					showMessageBox("操作失败");
				}
			}
		});
		buttonSetModeHighSpeed.setBounds(667, 223, 107, 23);
		getContentPane().add(buttonSetModeHighSpeed);

		buttonSetModeStable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Mode 1 is the same code as the "01" entry in the work-mode list, and this button
				// does not call SaveConfig either.
				if (mReader.SetMode(1)) {
					showMessageBox("操作成功");
				} else {
					showMessageBox("操作失败");
				}
			}
		});
		buttonSetModeStable.setBounds(657, 256, 127, 23);
		getContentPane().add(buttonSetModeStable);

		buttonReadLabelData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				readLabelData();
			}
		});

		// The frame is shown only once every component and listener above is in place.
		setVisible(true);
	}

	private void getDeviceInfo() {
		// The label shows the version text exactly as GetVersion returns it.
		deviceTypeLabel.setText(mReader.GetVersion());
	}

	private boolean SaveConfig() {
		// Returns the reader's result; each setting handler that calls this ignores the returned
		// value.
		return mReader.SaveConfig();
	}

	private int getDataSession()
	{
		// The index maps to the same code: Reserved 0, EPC 1, TID 2, User 3. The index is used
		// directly, so the list must keep a selection and these four entries in this order.
		int dataSessionType[] = {0, 1, 2, 3};
		int selectIndex = comboBoxDataSession.getSelectedIndex();
		return dataSessionType[selectIndex];
	}
	
	private boolean selectLabel() {
		int rowIndex = tableEPCData.getSelectedRow();
		if (rowIndex < 0) {
			showMessageBox("请先选中一行标签");
			return false;
		}
		String EPC = tableEPCData.GetString(rowIndex, COL_DATA.COL_DATA_EPC.ordinal());
		// AddFilter gets fixed arguments plus the selected row's EPC text. Callers ignore the
		// boolean result; a failure only shows a message.
		if (!mReader.AddFilter(0, 0, 1, 32, 32, 0, EPC)) {
			showMessageBox("标签选择失败");
			return false;
		}

		return true;
	}

	private void readLabelData() {
		int dataSession = getDataSession();
		int rowIndex = tableEPCData.getSelectedRow();
		if (rowIndex < 0) {
			showMessageBox("请先选中表格中的一行记录");
			return;
		}

		String labelAccessPwd = textFieldAccessPwdForLabel.getText();
		// ReadDataByEPC fills this 255-byte buffer, and its return value says how many bytes to
		// turn into hex. The start 0 and count 18 are fixed and are not taken from the address
		// field.
		byte[] uDataReturn = new byte[255];
		int uDataLen = mReader.ReadDataByEPC(labelAccessPwd, dataSession, 0, 18, uDataReturn);
		String data = "";
		// A zero or negative length leaves data empty, so a failed read clears the row's data cell
		// instead of keeping the old value.
		if (uDataLen > 0) {
			data = UhfReader.getHexStringFrombyte(uDataReturn, uDataLen);
		}

		// The bank column gets the list text, such as "User", not the numeric code sent to the
		// reader.
		tableEPCData.SetString(rowIndex, COL_DATA.COL_DATA_SESSION.ordinal(), (String)comboBoxDataSession.getSelectedItem());
		tableEPCData.SetString(rowIndex, COL_DATA.COL_DATA_DATA.ordinal(), data);
	}

	public static void main(String[] args) {
		// The constructor builds the whole window and makes it visible, so nothing else is needed
		// here.
		new UhfReaderMain();
	}
}

/*
 * A wizard page where the user keeps a list of music folders. The list is read from the
 * "MusicPath" option as a semicolon-separated string, edited with Add and Remove buttons, and
 * written back when the page is left without cancelling. initialize builds the layout, and
 * building the scroll pane also creates the list model and fills it through loadFolders.
 * actionPerformed edits that model, and hiding calls save to turn it back into one string. The
 * Next flag is cleared and getNextStep returns null, while the previous step is "Network".
 */
package ui.gui.options;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalIconFactory;

import ui.gui.GUI;

public class WizardMusicStep extends WizardStep implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JPanel pnlTop = null;
	private JLabel lblHeader = null;
	private JLabel lblDesc = null;
	private JList folderList = null;
	/**
	 * Model of File entries behind the list; it stays null until getFolderList runs, which happens
	 * when initialize builds the scroll pane.
	 */
	protected DefaultListModel folders;
	/**
	 * Options store the folder list is read from and saved to under the key "MusicPath".
	 */
	private OptionsManager is;
	private JScrollPane sp = null;
	private JButton btnAdd = null;
	private JButton btnRemove = null;
	private JLabel lblDesc2;
	/**
	 * Parent component for the folder chooser and the message dialogs.
	 */
	private Container isw;

	public WizardMusicStep(GUI gui,OptionsManager is, Container isw) {
		super(gui);
		// Clears the flag that isNext reports, so no Next step is offered from this page.
		next=false;
		this.is=is;
		this.isw=isw;
		initialize();
	}

	public WizardMusicStep(GUI gui,OptionsManager is, Container isw, Color bgc) {
		super(gui,bgc);
		next=false;
		this.is=is;
		this.isw=isw;
		initialize();
	}

	@Override
	public String getNextStep() {
		return null;
	}

	@Override
	public String getPrevStep() {
		return "Network";
	}

	@Override
	public String getStepName() {
		return "Music";
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	public void initialize() {
		// Remove button sits in column 1, row 2; its weighty of 1 takes the spare height so both
		// buttons stay at the top.
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.weighty = 1.0;
		gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
		// List cell: column 0 from row 1, and a gridheight of 0 (REMAINDER) lets it span the rest
		// of the column and fill all spare space.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.ipadx = 10;
		gridBagConstraints1.ipady = 10;
		gridBagConstraints1.gridheight = 0;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		// Header panel: row 0 across both columns.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipady = 10;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		this.setLayout(new GridBagLayout());
		this.add(getPnlTop(), gridBagConstraints);
		// Must be added before any button event, because getSp creates the folders model that
		// actionPerformed and save use.
		this.add(getSp(), gridBagConstraints1);
		this.add(getBtnAdd(), gridBagConstraints2);
		this.add(getBtnRemove(), gridBagConstraints3);
	}

	
	private JPanel getPnlTop() {
		if (pnlTop == null) {
			lblDesc = new JLabel();
			lblDesc.setText(gui.getText("wiz_mudesc"));
			lblDesc2 = new JLabel();
			lblDesc2.setText(gui.getText("wiz_mudesc2"));
			lblHeader = new JLabel();
			lblHeader.setText(gui.getText("wiz_muheader"));
			setHeader(lblHeader);
			EmptyBorder sides=new EmptyBorder(0,10,0,10);
			lblDesc.setBorder(sides);
			lblDesc2.setBorder(sides);
			pnlTop = new JPanel();
			pnlTop.setBackground(BG);
			// The nested getPnlTop call just returns pnlTop, which was assigned on the line above,
			// so BoxLayout is bound to the same panel.
			pnlTop.setLayout(new BoxLayout(getPnlTop(), BoxLayout.Y_AXIS));
			pnlTop.add(lblHeader, null);
			pnlTop.add(lblDesc, null);
			pnlTop.add(lblDesc2, null);
		}
		return pnlTop;
	}

	/**
	 * This method initializes folderList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getFolderList() {
		if (folderList == null) {
			// The model is created first because loadFolders clears it and adds to it.
			folders=new DefaultListModel();
			loadFolders();
			folderList = new JList(folders);
			folderList.setCellRenderer(new SimpleCellRenderer());
			folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return folderList;
	}

	
	/**
	 * Splits the stored value on ';' and skips blank pieces, so "A;;B" gives two folders and an
	 * empty value gives an empty list; pieces are not trimmed before becoming File objects.
	 */
	protected void loadFolders(){
		folders.removeAllElements();
		String [] f=is.getStr("MusicPath").split(";");
		for (String s:f) 
			if (!s.trim().equals(""))
				folders.addElement(new File(s));
	}
	/**
	 * This method initializes sp	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getSp() {
		if (sp == null) {
			sp = new JScrollPane();
			sp.setViewportView(getFolderList());
			sp.setBackground(BG);
			sp.setBorder(new LineBorder(Color.BLACK));
		}
		return sp;
	}

	/**
	 * This method initializes btnAdd	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnAdd() {
		if (btnAdd == null) {
			btnAdd = new JButton();
			btnAdd.setText(gui.getText("wiz_muadd"));
			btnAdd.addActionListener(this);
		}
		return btnAdd;
	}

	/**
	 * This method initializes btnRemove	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnRemove() {
		if (btnRemove == null) {
			btnRemove = new JButton();
			btnRemove.setText(gui.getText("wiz_muremove"));
			btnRemove.addActionListener(this);
		}
		return btnRemove;
	}

	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getSource()==btnAdd){
			JFileChooser jf=new JFileChooser();
			jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			jf.setDialogTitle(gui.getText("wiz_mudlgtitle"));
			int ret=jf.showOpenDialog(isw);
			if (ret==JFileChooser.APPROVE_OPTION){
				File f=jf.getSelectedFile();
				// contains relies on File.equals, so picking a folder with the same path again
				// shows a warning instead of adding it twice.
				if(!folders.contains(f)){
					// The hook runs before each change to the model, both here and on remove.
					updating();
					folders.addElement(f);
				}
				else
					JOptionPane.showMessageDialog(isw, gui.getText("wiz_muaddf"), gui.getText("wiz_muaddfmsg"), JOptionPane.WARNING_MESSAGE);
			}
		}
		else if (arg0.getSource()==btnRemove){
			// Remove does nothing when no row is selected; single selection means the selected
			// index is the one row to drop.
			if (folderList.getSelectedValue()!=null){
				updating();
				folders.remove(folderList.getSelectedIndex());
			}
		}
	}
	
	@Override
	public void showing() {
	}

	@Override
	public boolean hiding(boolean isCancel) {
		// Cancelling leaves without saving; otherwise save's result decides whether the page may
		// be left.
		return isCancel || save();
	}
	
	/**
	 * Joins the folders with ';'; for example, folders /a and /b give "/a;/b". With no folders,
	 * the user is asked to confirm: No returns false and nothing is stored, Yes stores an empty
	 * string.
	 */
	public boolean save(){
		String files="";
		if (folders.size()!=0){
			files=((File)folders.get(0)).getAbsolutePath();
			for (int i=1;i<folders.size();i++)
				files+=";"+folders.get(i);
		}
		else{
			if(JOptionPane.showConfirmDialog(isw, gui.getText("wiz_munofiles"), gui.getText("wiz_munoftitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.NO_OPTION)
				return false;
			files="";
		}
		is.setStr("MusicPath", files);
		return true;
	}
	/**
	 * One label instance is reused for every cell; each call resets its text, icon and colours for
	 * that row.
	 */
	class SimpleCellRenderer extends JLabel implements ListCellRenderer {
		
		private static final long serialVersionUID = 1L;
		private Color selColor; 

		public SimpleCellRenderer() {
            setOpaque(true);
            selColor=new Color(184,207,229);
        }

        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
        	File f=(File)value;
            setText(f.getAbsolutePath());
            setIcon(new MetalIconFactory.FolderIcon16());
            // Selected rows get a light blue background, and the others get the page background.
            setBackground(isSelected ? selColor : BG);
            setForeground(Color.BLACK);
            return this; }
	}
	/**
	 * Empty hook called before each add or remove; subclasses can override it to react to edits.
	 */
	protected void updating(){};
}

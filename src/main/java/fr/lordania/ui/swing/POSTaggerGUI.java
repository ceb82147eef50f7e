/*
 * Builds the Swing window that queues files, chooses how far each text is analysed (tokens,
 * morphosyntax, POS tags or parsing), toggles oral and lazy modes and runs the queue in the
 * background. initialize wires the widgets to the shared process table and the actions; actionRun
 * starts a Task, whose worker gets a cached filter pipe from getFTokensilter and a cached
 * tokenizer from getTokenizer, then runs the table and reports progress to the bar through
 * progressBarListener. Every cache is a two-slot array where slot 0 is written mode and slot 1 is
 * oral mode. Toggling oral releases the slot for the mode being left and, with preload, rebuilds
 * the other through actionInit. close releases the factories and pipes once the window is closed.
 */
package fr.lordania.ui.swing;

import fr.lordania.lpl.LPLPOSTagger;
import fr.lordania.lpl.LPLParser;
import fr.lordania.lpl.LPLTokenizer;
import fr.lordania.lpl.NeoMorphosyntaxer;
import fr.lordania.lpl.OldPMViterbiPOSTagger;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter;
import fr.lordania.token.TokensFilter.Morphosyntaxer;
import fr.lordania.token.TokensFilter.POSTagger;
import fr.lordania.token.TokensFilter.Parser;
import fr.lordania.token.TokensFilter.TokensFilterFactory;
import fr.lordania.token.TokensFilter.TokensFilterFactoryImpl;
import fr.lordania.token.TokensFiltersPipe;
import fr.lordania.tools.MarsaTagHome;
import fr.lordania.ui.ProcessFiltersList.PFilter;
import fr.lordania.ui.ProcessUnit;
import fr.lordania.ui.ProcessUnit.State;
import fr.lordania.ui.ProcessUnitList;
import fr.lordania.ui.TaggerUI;
import fr.lordania.ui.UITools;
import fr.lordania.ui.swing.tools.CloseListener;
import fr.lordania.ui.swing.tools.FileDrop;
import fr.lordania.ui.swing.tools.JHTMLDialog;
import fr.lordania.ui.swing.tools.MessageConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GUI version of MarsaTag
 *
 */
public class POSTaggerGUI {
	static final Logger logger = LoggerFactory.getLogger(POSTaggerGUI.class);
	
	/**
	 * Resolved against the MarsaTag home directory in actionHelp, not against the working
	 * directory.
	 */
	static final String HELP_FILE = "docs/index.html";
	/** the title of (all) dialogs window(s) */
	static final String FRAME_TITLE = "MarsaTag";
	
	/** list of icon images for dialogs (and icons in taskbar) */
	static final List<Image> ICONS_LIST = new ArrayList<Image>();
	static {
		// Resources are looked up relative to the TaggerUI class, so the logo files must sit in a
		// resources folder beside that class, not beside this one.
		ICONS_LIST.add(new ImageIcon(TaggerUI.class.getResource("resources/MarsaTag-logo.128x128.png")).getImage());
		ICONS_LIST.add(new ImageIcon(TaggerUI.class.getResource("resources/MarsaTag-logo.64x64.png")).getImage());
		ICONS_LIST.add(new ImageIcon(TaggerUI.class.getResource("resources/MarsaTag-logo.32x32.png")).getImage());
	}
	
	static final boolean USE_MESSAGECONSOLE = true;
	static final int MESSAGECONSOLE_LIMIT = -1;
	
	/** Associate a button name to each {@link PFilter} */
	private static final EnumMap<PFilter, String> FILTER_BUTTONNAMES;
	static {
		// EnumMap iterates in PFilter declaration order, so the radio buttons are laid out in that
		// order; only these four filters get a button.
		FILTER_BUTTONNAMES = new EnumMap<>(PFilter.class);
		FILTER_BUTTONNAMES.put(PFilter.TOKENIZER, "token");
		FILTER_BUTTONNAMES.put(PFilter.MORPHOSYNTAXER, "morphosyntax");
		FILTER_BUTTONNAMES.put(PFilter.POSTAGGER, "POS");
		FILTER_BUTTONNAMES.put(PFilter.PARSER, "parser");
	}
	
	/**
	 * Counts every PFilter constant, whether or not it has a button in FILTER_BUTTONNAMES.
	 */
	public static final int NB_UIFILTERS = PFilter.values().length;
	
	private JFrame frame;
	protected TaggerUI taggerUI;
	/** the list of processes of the GUI */
	protected ProcessTableModel processList;
	
	/**
	 * Shared helper that adds, edits and drops files into processList; the button, the table
	 * double-click, the popup menu and FileDrop all go through it.
	 */
	protected ProcessUnitAdds processAddFiles;
	
	private ButtonGroup groupFilters = new ButtonGroup();
	private JCheckBox chckbxOral;
	private JCheckBox chckbxLazy;
	
	/**
	 * Static, so these switches apply to every window; preload also triggers the background init
	 * at the end of initialize.
	 */
	protected static boolean unloadOnOralChange = true;
	protected static boolean preload = true;
	/**
	 * Runs on each oral checkbox change; isOral already gives the new state, so unloadOral names
	 * the mode just left. For example, ticking oral gives unloadOral false and empties slot 0
	 * (written), leaving slot 1 to be built.
	 */
	ItemListener oralChangeListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (unloadOnOralChange) {
				boolean unloadOral = !isOral();
				logger.debug("Unload TokensFilters(Pipe) for oral=={}", unloadOral);
				for (PFilter uifilter : PFilter.values()) {
					// Cached pipes are both closed and removed, so getFTokensilter builds a fresh
					// one next time that mode is used.
					if (tokensFiltersPipesMemory[unloadOral?1:0].containsKey(uifilter)) {
						logger.debug("Close & unload TokensFiltersPipe[oral={},{}]", unloadOral, uifilter.name());
						tokensFiltersPipesMemory[unloadOral?1:0].remove(uifilter).close();
					}
					if ((tokensFiltersMemory != null)
							&& (tokensFiltersMemory[unloadOral?1:0] != null) 
							&& tokensFiltersMemory[unloadOral?1:0].containsKey(uifilter)) {
						TokensFilterFactory tff = tokensFiltersMemory[unloadOral?1:0].get(uifilter);
						// Factories stay in the map; only those of type TokensFilterFactoryImpl
						// that report isCreated are closed, so a factory that never built its
						// filter is left alone.
						if (tff instanceof TokensFilterFactoryImpl) {
							TokensFilterFactoryImpl tffi = (TokensFilterFactoryImpl)tff;
							if (tffi.isCreated()) {
								logger.debug("Close & unload (TokensFilterFactoryImpl) tokensFiltersMemory[oral={},{}]", unloadOral, uifilter.name());
								tffi.close();
							}
						}
					}
				}
				// The tokenizer is dropped by nulling its slot rather than closed; getTokenizer
				// creates a new one on demand.
				int tokenizerIdx = unloadOral?1:0;
				if (tokenizersMemory[tokenizerIdx] != null) {
					logger.debug("Unload Tokenizer[{}]", tokenizerIdx);
					tokenizersMemory[tokenizerIdx] = null;
				}
			}
			// actionInit ignores its event, so null is passed; it rebuilds the pipe and tokenizer
			// for the mode now selected.
			if (preload) {
				actionInit.actionPerformed(null);
			}
		}
	};
	
	/**
	 * Maps the selected radio button's model back to its filter, which is how getPFilter reads the
	 * chosen level.
	 */
	private Map<ButtonModel, PFilter> buttonsFilter = new HashMap<>();
	private EnumMap<PFilter, ButtonModel> filterButtonModels = new EnumMap<>(PFilter.class);
	
	/** Tokenizer memory used to save "internal states" between runs (oral==false, oral==true) */
	private Tokenizer[] tokenizersMemory = new Tokenizer[2];
	
	/** Classes to use (create) for the TokensFilter */
	public static final Class<? extends Morphosyntaxer> MORPHOSYNTAXER_CLASS;
	public static final Class<? extends Morphosyntaxer> MORPHOSYNTAXER_ORAL_CLASS;
	public static final Class<? extends POSTagger> POSTAGGER_CLASS;
	public static final Class<? extends POSTagger> POSTAGGER_ORAL_CLASS;
	public static final Class<? extends Parser> PARSER_CLASS;
	public static final Class<? extends Parser> PARSER_ORAL_CLASS;
	static {
		// Oral and written modes use different morphosyntaxer and POS tagger classes, but the same
		// parser class.
		MORPHOSYNTAXER_CLASS = NeoMorphosyntaxer.class;
		MORPHOSYNTAXER_ORAL_CLASS = NeoMorphosyntaxer.LPLOralMorphosyntaxer.class;
		POSTAGGER_CLASS = LPLPOSTagger.class;
		POSTAGGER_ORAL_CLASS = OldPMViterbiPOSTagger.class;
		
		PARSER_CLASS = LPLParser.class;
		PARSER_ORAL_CLASS = LPLParser.class;
	}
	
	/** Factories of {@link TokensFilter} saved between run() (for different oral) */
	@SuppressWarnings("unchecked")
	private EnumMap<PFilter, TokensFilterFactory>[] tokensFiltersMemory = new EnumMap[2];
	{
		// Slot 0 holds written-mode factories and slot 1 oral-mode ones; there is no TOKENIZER
		// entry because the tokenizer is kept apart in tokenizersMemory.
		tokensFiltersMemory[0] = new EnumMap<>(PFilter.class);
		tokensFiltersMemory[1] = new EnumMap<>(PFilter.class);
		tokensFiltersMemory[0].put(PFilter.MORPHOSYNTAXER, new TokensFilterFactoryImpl(MORPHOSYNTAXER_CLASS, true));
		tokensFiltersMemory[1].put(PFilter.MORPHOSYNTAXER, new TokensFilterFactoryImpl(MORPHOSYNTAXER_ORAL_CLASS, true));
		tokensFiltersMemory[0].put(PFilter.POSTAGGER, new TokensFilterFactoryImpl(POSTAGGER_CLASS, true));
		tokensFiltersMemory[1].put(PFilter.POSTAGGER, new TokensFilterFactoryImpl(POSTAGGER_ORAL_CLASS, true));
		tokensFiltersMemory[0].put(PFilter.PARSER, new TokensFilterFactoryImpl(PARSER_CLASS, true));
		tokensFiltersMemory[1].put(PFilter.PARSER, new TokensFilterFactoryImpl(PARSER_ORAL_CLASS, true));
		
	}
	
	/** {@link TokensFiltersPipe} created between run() (for different oral) */
	@SuppressWarnings("unchecked")
	private EnumMap<PFilter, TokensFiltersPipe>[] tokensFiltersPipesMemory = new EnumMap[2];
	{
		// Pipes are cached per mode and per selected level, so switching from POS to parser builds
		// a second pipe rather than extending the first.
		tokensFiltersPipesMemory[0] = new EnumMap<>(PFilter.class);
		tokensFiltersPipesMemory[1] = new EnumMap<>(PFilter.class);
	}
	
	protected JProgressBar progressBar;
	
	/**
	 * Progress events come from SwingWorker.setProgress, whose values are limited to 0..100, and
	 * are delivered on the event dispatch thread.
	 */
	protected PropertyChangeListener progressBarListener = new PropertyChangeListener() {
		public  void propertyChange(PropertyChangeEvent evt) {
			if ("progress" == evt.getPropertyName()) {
				int progress = (Integer) evt.getNewValue();
				if (progressBar != null) progressBar.setValue(progress);
			}
		}
	};
	
	/**
	 * The window is built on the event dispatch thread; if construction throws, the error is
	 * logged and no frame is shown.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				POSTaggerGUI window = null;
				try {
					window = new POSTaggerGUI();
					window.frame.setVisible(true);
				} catch (Exception e) {
					logger.error("Can't create the GUI :", e);
				}
			}
		});
	}

	/**
	 * The default TaggerUI supplies the initial process list, filter choice, oral and lazy flags
	 * and options.
	 */
	public POSTaggerGUI() {
		this(new TaggerUI());
	}
	
	public POSTaggerGUI(TaggerUI taggerUI) {
		this.taggerUI = taggerUI;
		initialize();
	}
	
	/**
	 * Order matters: processList and processAddFiles must exist before the table and buttons use
	 * them, and the preload runs last because InitTask reads the oral checkbox, the lazy checkbox
	 * and the progress bar.
	 */
	private void initialize() {
		processList = new ProcessTableModel();
		for (ProcessUnit pu : taggerUI.processList) processList.addProcessUnit(pu);
		
		processAddFiles= new ProcessUnitAdds();
		processAddFiles.setProcessList(processList);
		processAddFiles.setOutputOptions(taggerUI.outputOptions);
		processAddFiles.setProcessOptions(taggerUI.processOptions);
		
		// No close action is given; MyCloseListener only decides whether closing goes ahead.
		MyCloseListener cl = new MyCloseListener(
				"There are running tasks, are you sure you want to exit the application ?",
				"Exit Application", null);
		
		frame = new JFrame();
		String version = UITools.getVersion(this.getClass());
		// getVersion may return null, in which case the title carries no version suffix.
		if (version != null) frame.setTitle(FRAME_TITLE + " - v" + version);
		else frame.setTitle(FRAME_TITLE);
		frame.setIconImages(ICONS_LIST);
		frame.setBounds(100, 100, 660, 324);
		frame.addWindowListener(cl);
		// the analysers are released when the window is gone
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				close();
			}
		});
		
		JPanel panelActions = new JPanel();
		frame.getContentPane().add(panelActions, BorderLayout.NORTH);
		
		JButton btnAddFiles = new JButton("Add File(s)");
		btnAddFiles.addActionListener(processAddFiles.actionAddFiles);
		panelActions.setLayout(new BorderLayout(0, 0));
		panelActions.add(btnAddFiles, BorderLayout.WEST);
		
		JPanel panelFilters = new JPanel();
		panelActions.add(panelFilters);
		
		JRadioButton rdbtnPos = null;
		// A button is selected when its filter type appears in taggerUI.processFilters; if several
		// match, the ButtonGroup keeps the last one selected.
		for (Map.Entry<PFilter, String> filterBtnName : FILTER_BUTTONNAMES.entrySet()) {
			PFilter pfilter = filterBtnName.getKey();
			JRadioButton rdbtnFilter = new JRadioButton(filterBtnName.getValue());
			panelFilters.add(rdbtnFilter);
			groupFilters.add(rdbtnFilter);
			buttonsFilter.put(rdbtnFilter.getModel(), pfilter);
			if (taggerUI.processFilters.containsKey(filterBtnName.getKey().type)) groupFilters.setSelected(rdbtnFilter.getModel(), true);
			if (pfilter == PFilter.POSTAGGER) rdbtnPos = rdbtnFilter;
			filterButtonModels.put(filterBtnName.getKey(), rdbtnFilter.getModel());
		}
		// With no match the POS button is selected; rdbtnPos is set because POSTAGGER is always in
		// FILTER_BUTTONNAMES, and this keeps getPFilter from returning null.
		if (groupFilters.getSelection() == null) {
			groupFilters.setSelected(rdbtnPos.getModel(), true);
		}
		panelFilters.setLayout(new BoxLayout(panelFilters, BoxLayout.LINE_AXIS));
		
		JSeparator separator = new JSeparator();
		separator.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		separator.setOrientation(SwingConstants.VERTICAL);
		panelFilters.add(separator);
		
		chckbxOral = new JCheckBox("oral");
		// The listener is attached after setSelected, so setting the initial state does not unload
		// caches or start a second preload.
		chckbxOral.setSelected(taggerUI.processFilters.oral);
		panelFilters.add(chckbxOral);
		chckbxOral.addItemListener(oralChangeListener);
		
		chckbxLazy = new JCheckBox("lazy");
		chckbxLazy.setSelected(taggerUI.processFilters.lazy);
		panelFilters.add(chckbxLazy);
		
		JButton btnRun = new JButton("Run");
		// setAction takes the button text from the action's name.
		btnRun.setAction(actionRun);
		panelActions.add(btnRun, BorderLayout.EAST);
		
		JScrollPane scrollPaneProcessUnits = new JScrollPane();
		final JTable table = new JTable(processList);
		// Renderers are chosen by the column class that ProcessTableModel reports.
		table.setDefaultRenderer(ProcessUnit.State.class, new StateRenderer());
		table.setDefaultRenderer(File.class, new FileRenderer());
		// A double-click converts the selected view cell to model indexes before reading it.
		table.addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
		        if (e.getClickCount() == 2) {
		            JTable target = (JTable)e.getSource();
		            int row = target.getSelectedRow();
		            int column = target.getSelectedColumn();
		            int modelRow = target.convertRowIndexToModel(row);
		            int modelCol = target.convertColumnIndexToModel(column);
		            Object value = null;
		            try {
		            	// With no selected cell the indexes can be -1; the resulting exception is
		            	// swallowed and value stays null.
		            	value = target.getModel().getValueAt(modelRow, modelCol);
		            } catch (ArrayIndexOutOfBoundsException ex) {
		            	// NOP
		            }
		    		logger.debug("Double-click on cell[{},{}]]=>model[{},{}] value:{}", row, column, modelRow, modelCol, value);		            
		            
	            	// A File cell is opened on the desktop with the DBLCLICK_EDIT_FILE flag; any
	            	// other cell opens the edit dialog for that row.
	            	if (value instanceof File) {
	            		try {
	        				UITools.openFile((File)value, DBLCLICK_EDIT_FILE);
	        			} catch (IOException e1) {
	        				logger.error("Desktop can't open file '{}' : {}", value, e1.getLocalizedMessage());
	        				logger.debug("", e1);
	        			}
	            	} else {
	            		processAddFiles.editProcessUnits(new int[]{modelRow});
	            	}   
		    	}
		    }
		});
		
		JPopupMenu popupMenu = new JPopupMenu();
		
		JMenuItem editItem = new JMenuItem("Edit");
		editItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Editing applies to every selected row at once and does nothing when no row is
                // selected.
                int[] selectedRows = table.getSelectedRows();
                if (selectedRows != null && selectedRows.length > 0) {
                    processAddFiles.editProcessUnits(selectedRows);
                }
            }
        });
        popupMenu.add(editItem);
		
        JMenuItem deleteItem = new JMenuItem("Delete");
        deleteItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selectedRows = table.getSelectedRows();
                if (selectedRows != null && selectedRows.length > 0) {
                	// The message is pluralised from the count, so three rows give "Remove the 3
                	// selected items ?".
                	int confirm = JOptionPane.showConfirmDialog(frame,
                			"Remove the " + selectedRows.length + " selected item"
                			+ (selectedRows.length > 1 ? "s" : "") + " ?",
                			"Delete tasks", JOptionPane.OK_CANCEL_OPTION);
                	if (confirm == JOptionPane.OK_OPTION) {
	                	logger.trace("Remove {} rows :{}", selectedRows.length, Arrays.toString(selectedRows));
	                    ((ProcessTableModel)table.getModel()).removeRows(selectedRows);
                	}
                }
            }
        });
        popupMenu.add(deleteItem);
		
		table.setComponentPopupMenu(popupMenu);
		// Files dropped on the table go to the same handler used by the "Add File(s)" button.
		new FileDrop(table, processAddFiles.dropAddFiles);
		
		table.setFillsViewportHeight(true);
		scrollPaneProcessUnits.setViewportView(table);
		
		JPanel panelMessages = new JPanel();
		panelMessages.setLayout(new BorderLayout(0, 0));
		JTextComponent mcTextComponent = new JTextPane();
		panelMessages.add(new JScrollPane(mcTextComponent));
		// Standard output and standard error are redirected into this text pane, with errors shown
		// in red, so console output from the taggers appears in the window.
		MessageConsole mc = new MessageConsole(mcTextComponent);
		mc.redirectOut();
		mc.redirectErr(Color.RED, null);
		
		JSplitPane splitProcessMessagePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPaneProcessUnits, panelMessages);
		// A weight of .9 gives the table 90% of any extra height, with the rest going to the
		// message pane.
		splitProcessMessagePane.setResizeWeight(.9);
		splitProcessMessagePane.setOneTouchExpandable(true);
		splitProcessMessagePane.setContinuousLayout(true);
		frame.getContentPane().add(splitProcessMessagePane, BorderLayout.CENTER);
		
		JPanel panelStatus = new JPanel();
		frame.getContentPane().add(panelStatus, BorderLayout.SOUTH);
		panelStatus.setLayout(new BorderLayout(0, 0));
		
		JPanel panelStatusBtns = new JPanel();
		panelStatus.add(panelStatusBtns, BorderLayout.WEST);
		
		JButton btnAbout = new JButton("About");
		panelStatusBtns.add(btnAbout);
		btnAbout.setAction(actionAbout);
		
		// The "?" text is set after setAction, because setAction would otherwise replace it with
		// the action's name "Help".
		JButton btnHelp = new JButton();
		panelStatusBtns.add(btnHelp);
		btnHelp.setAction(actionHelp);
		btnHelp.setText("?");
		
		JButton btnClose = new JButton("Close");
		btnClose.setAction(actionClose);
		panelStatusBtns.add(btnClose);
		
		// An empty string keeps the bar blank until a task writes "init" or "process".
		progressBar = new JProgressBar();
		progressBar.setString("");
		progressBar.setStringPainted(true);
		panelStatus.add(progressBar, BorderLayout.EAST);
		
		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		
		// Preloading here builds the analysers for the starting mode before the user presses Run.
		if (preload) actionInit.actionPerformed(null);
		
	}
	
	/**
	 * Closes every TokensFilterFactoryImpl in both slots, whether or not it was created, and every
	 * cached pipe; the maps themselves are not cleared.
	 */
	public void close() {
		if (tokensFiltersMemory != null)
			for (int i = 0; i < tokensFiltersMemory.length; i++) {
				if (tokensFiltersMemory[i] != null)
					for (TokensFilterFactory tff : tokensFiltersMemory[i].values()) {
						if (tff instanceof TokensFilterFactoryImpl)
							((TokensFilterFactoryImpl)tff).close();
					}
			}
		for (int i = 0; i < tokensFiltersPipesMemory.length; i++) {
			if (tokensFiltersPipesMemory[i] != null)
				for (TokensFilter tf : tokensFiltersPipesMemory[i].values()) {
					if (tf != null) tf.close();
				}
		}
	}
	
	/**
	 * Returns null only if no radio button is selected, which initialize prevents.
	 */
	protected PFilter getPFilter() {
		return buttonsFilter.get(groupFilters.getSelection());
	}
	
	protected boolean isOral() {
		return chckbxOral.isSelected();
	}
	
	protected boolean isLazy() {
		return chckbxLazy.isSelected();
	}
	
	/**
	 * Each mode's tokenizer is created lazily and then reused across runs, so its internal state
	 * lasts until oral mode changes.
	 */
	protected Tokenizer getTokenizer() {
		boolean isOral = isOral();
		int index = isOral?1:0;
		if (tokenizersMemory[index] == null) {
			tokenizersMemory[index] = new LPLTokenizer(isOral);
		}
		return tokenizersMemory[index];
	}
	
	/**
	 * Builds a pipe that stops at the chosen level: TOKENIZER gives an empty pipe, MORPHOSYNTAXER
	 * adds the morphosyntaxer, POSTAGGER adds the POS tagger as well, and PARSER adds the parser
	 * last. For example, oral PARSER uses slot 1 factories to produce morphosyntaxer, POS tagger
	 * and parser, in that order.
	 */
	protected TokensFilter getFTokensilter() {
		PFilter uifilter = getPFilter();
		boolean isOral = isOral();
		TokensFiltersPipe res = tokensFiltersPipesMemory[isOral?1:0].get(uifilter);
		// A cached pipe is reused as is, but its lazy flag is refreshed because the checkbox may
		// have changed since it was built.
		if (res != null) {
			logger.info("Yet prepared TokensFilter[oral={},{}]", isOral, uifilter);
			res.setLazy(isLazy());
			return res;
		}
		
		logger.info("Prepare TokensFilter(s) ...");
		res = new TokensFiltersPipe();
		if (uifilter != PFilter.TOKENIZER) {
			TokensFilter tfMorpho;
			if ((tokensFiltersMemory != null)
					&& (tokensFiltersMemory[isOral?1:0] != null) 
					&& tokensFiltersMemory[isOral?1:0].containsKey(PFilter.MORPHOSYNTAXER)) {
				try {
					// An InstantiationException becomes a RuntimeException, which ends the
					// background task; Task.done logs it through get().
					tfMorpho = tokensFiltersMemory[isOral?1:0].get(PFilter.MORPHOSYNTAXER).createTokensFilter();
				} catch (InstantiationException e) {
					logger.error("Can't create new instance of Morphosyntaxer :"+e.getLocalizedMessage());
					throw new RuntimeException("Can't create new instance of Morphosyntaxer", e);
				}
			} else tfMorpho = PFilter.MORPHOSYNTAXER.toTokensFilter("lpl", isOral);
			if (tfMorpho != null) res.add(tfMorpho);
			if (PFilter.MORPHOSYNTAXER != uifilter) {
				TokensFilter tfPOS;
				if ((tokensFiltersMemory != null)
						&& (tokensFiltersMemory[isOral?1:0] != null) 
						&& tokensFiltersMemory[isOral?1:0].containsKey(PFilter.POSTAGGER)) {
					try {
						tfPOS = tokensFiltersMemory[isOral?1:0].get(PFilter.POSTAGGER).createTokensFilter();
					} catch (InstantiationException e) {
						logger.error("Can't create new instance of POSTagger :"+e.getLocalizedMessage());
						throw new RuntimeException("Can't create new instance of POSTagger", e);
					}
				} else tfPOS = PFilter.POSTAGGER.toTokensFilter("lpl", isOral);
				if (tfPOS != null) res.add(tfPOS);
				if ((PFilter.POSTAGGER != uifilter)) {
					TokensFilter tfParser;
					if ((tokensFiltersMemory != null)
							&& (tokensFiltersMemory[isOral?1:0] != null) 
							&& tokensFiltersMemory[isOral?1:0].containsKey(PFilter.PARSER)) {
						try {
							tfParser = tokensFiltersMemory[isOral?1:0].get(PFilter.PARSER).createTokensFilter();
						} catch (InstantiationException e) {
							logger.error("Can't create new instance of Parser :"+e.getLocalizedMessage());
							throw new RuntimeException("Can't create new instance of Parser", e);
						}
					} else tfParser = PFilter.PARSER.toTokensFilter("lpl", isOral);
					if (tfParser != null) res.add(tfParser);
				}
			}
		}
		// The pipe is cached before init() runs, then lazy is applied from the checkbox.
		tokensFiltersPipesMemory[isOral?1:0].put(uifilter, res);
		logger.info("Init TokensFilter(s) ...");
		res.init();
		res.setLazy(isLazy());
		return res;
	}
	

	/**
	 * A TableCellRenderer for ProcessState "state" (java bean)
	 */
	protected static class StateRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 2935424339366503036L;
		/**
		 * No labels are added here, so every state falls back to its toString text.
		 */
		static EnumMap<ProcessUnit.State, String> labels = new EnumMap<ProcessUnit.State, String>(ProcessUnit.State.class);
		static Color DEFAULT_COLOR = Color.BLACK;
		static EnumMap<ProcessUnit.State, Color> colors = new EnumMap<ProcessUnit.State, Color>(ProcessUnit.State.class);
		static {
			colors.put(ProcessUnit.State.ERROR, Color.RED);
			colors.put(ProcessUnit.State.DONE, Color.GREEN);
		}
		
		public StateRenderer() {
			super();
		}
		
		@Override
		public void setValue(Object value) {
			setHorizontalAlignment(SwingConstants.CENTER);
			if (value == null) {
				setText("");
				return;
			}
			// Accepts a State or its name; valueOf throws IllegalArgumentException for an unknown
			// name.
			State state = (value instanceof State)? (State)value : State.valueOf(value.toString());
			String label = labels.get(state);
			if (label == null) label = state.toString();
			setText(label);
			// ERROR is drawn red and DONE green; all other states use black.
			Color fgColor = colors.get(state);
			if (fgColor == null) fgColor = DEFAULT_COLOR;
			setForeground(fgColor);
		}
	}
	
	/**
	 * A TableCellRenderer for File java bean
	 */
	protected static class FileRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
		static Color EXIST_FG_COLOR = Color.BLACK;
		static Color NOEXIST_FG_COLOR = Color.GRAY;

		public FileRenderer() {
			super();
		}
		
		@Override
		public void setValue(Object value) {
			// Missing files are shown grey; the cell shows only the file name, with the full path
			// as a tooltip.
			if (value instanceof File) {
				File file = (File)value;
				if (!file.exists()) {
					setForeground(NOEXIST_FG_COLOR);
				} else setForeground(EXIST_FG_COLOR);
				setToolTipText(file.getPath());
				setText(file.getName());
			} else {
				// Values that are not files are logged and shown as plain text, or left empty when
				// null.
				logger.warn("FileRenderer: Value isn't a File but a {} ", (value == null)? null : value.getClass());
				setText((value == null)? null : value.toString());
			}
		}
	}
	
	/**
	 * One run of the process list: doInBackground works on a worker thread and done runs on the
	 * event dispatch thread. Progress goes to 0 with an indeterminate bar while the analysers
	 * load, then to 10, and fireProgress maps the list's fraction into 10..100.
	 */
	class Task extends SwingWorker<Void, Void> implements ProcessUnitList.Progress {
	    protected static final int PROGRESS_INIT = 10;
	    
	    /**
	     * Both references are taken from the outer window when the task is created.
	     */
	    protected JProgressBar progressBar = POSTaggerGUI.this.progressBar;
	    protected Action action = POSTaggerGUI.this.actionRun;

	    @Override
	    public Void doInBackground() {
	        setProgress(0);
	        if (progressBar != null) {
	        	progressBar.setIndeterminate(true);
	        	progressBar.setString("init");
	        }
	        TokensFilter filter = getFTokensilter();
	        Tokenizer tokenizer = getTokenizer();
	        if (progressBar != null) {
	        	progressBar.setIndeterminate(false);
	        	progressBar.setString("process");
	        }
	        setProgress(PROGRESS_INIT);
	        startProgress = PROGRESS_INIT;
	        // Passes this task as the progress callback, so the list's progress reaches the bar
	        // through fireProgress.
	        processList.run(taggerUI.processRunner, filter, tokenizer, this);
			return null;
	    }

	    @Override
	    public void done() {
	        // Re-enables the run action and oral checkbox that actionRun or actionInit disabled;
	        // get() rethrows any failure from doInBackground so that it is logged rather than
	        // lost.
	        if (action != null) action.setEnabled(true);
	        chckbxOral.setEnabled(true);
	        if (progressBar != null) {
	        	progressBar.setIndeterminate(false);
	        	progressBar.setString("");
	        }
	        try {
	        	get();
	        } catch (Exception ex) {
	        	logger.error("Task failed :", ex);
	        }
	    }
	    
	    private int startProgress = 0;
	    private int endProgress = 100;
	    
	    /** implementation of Progress to compute global progress from process progress*/
		@Override
		public void fireProgress(double p) {
			// For example p = 0.5 gives 10 + (int)(0.5 * 90) = 55.
			setProgress(startProgress + (int)(p * (endProgress - startProgress)));
		}
	}
	
	/**
	 * Builds the pipe and tokenizer for the current mode without processing anything, and
	 * initialises an LPLTokenizer ahead of time; it inherits done, so Run and oral become
	 * available again once it ends.
	 */
	class InitTask extends Task {

		@Override
		public Void doInBackground() {
	        setProgress(0);
	        if (progressBar != null) {
	        	progressBar.setIndeterminate(true);
	        	progressBar.setString("init");
	        }
	        getFTokensilter();
	        Tokenizer tokenizer = getTokenizer();
	        if (tokenizer instanceof LPLTokenizer)
	        	((LPLTokenizer)tokenizer).init();
	        if (progressBar != null) {
	        	progressBar.setIndeterminate(false);
	        	progressBar.setString("");
	        }
			return null;
		}
		
	}
	
	
	/**
	 * Passed to UITools.openFile when a file cell is double-clicked; the help file is always
	 * opened with false.
	 */
	public boolean DBLCLICK_EDIT_FILE = false;
	/**
	 * Run and the oral checkbox stay disabled until Task.done, so the mode cannot change during a
	 * run; MyCloseListener also reads this enabled state.
	 */
	protected Action actionRun = new AbstractAction("Run") {
		public void actionPerformed(ActionEvent e) {
			setEnabled(false);
			chckbxOral.setEnabled(false);
			Task task = new Task();
			task.addPropertyChangeListener(progressBarListener);
			task.execute();
		}
	};
	protected Action actionHelp = new AbstractAction("Help") {
		public void actionPerformed(ActionEvent e) {
			// The help page is looked up under the MarsaTag home directory; a missing file or a
			// desktop failure is reported in a warning dialog.
			File helpFile = new File(MarsaTagHome.getMarsaTagHome(), POSTaggerGUI.HELP_FILE);
			if (helpFile.exists()) {
				try {
					UITools.openFile(helpFile, false);
				} catch (IOException e1) {
					logger.error("Desktop can't open help file '{}' : {}", helpFile, e1.getLocalizedMessage());
					JOptionPane.showMessageDialog(frame, "Can't open help file '"+helpFile.getAbsolutePath()+"' :" + e1.getLocalizedMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
				}
			} else {
				logger.warn("Help file '{}' doesn't exist", helpFile);
				JOptionPane.showMessageDialog(frame, "Can't fine help file '"+helpFile.getAbsolutePath()+"' !", "Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
	};
	protected Action actionAbout = new AbstractAction("About") {
		public void actionPerformed(ActionEvent e) {
			// Each key names a placeholder in about.html and its value replaces it; the version
			// may be null when getVersion finds none.
			HashMap<String, String> replaceValues = new HashMap<String,String>();
			replaceValues.put("\\$APP_VER", UITools.getVersion(TaggerUI.class));
			replaceValues.put("\\$APP_NAME", FRAME_TITLE);
			JHTMLDialog.showHtmlMessageDialog(frame, UITools.class, "resources/about.html", "About",
					-1,"utf-8", replaceValues);
		}
	};
	
	/**
	 * Disables Run and the oral checkbox the same way actionRun does, so the close prompt also
	 * appears while a preload is running.
	 */
	protected Action actionInit = new AbstractAction("Init") {
		public void actionPerformed(ActionEvent e) {
			logger.debug("actionInit.actionPerformed()...");
			InitTask task = new InitTask();
			task.addPropertyChangeListener(progressBarListener);
			if (task.action != null) task.action.setEnabled(false);
			chckbxOral.setEnabled(false);
			task.execute();
		}
	};
	/**
	 * Sends WINDOW_CLOSING to the active frame, so closing goes through the same confirmation as
	 * the window's close box.
	 */
	protected Action actionClose = new AbstractAction("Close") {
		public void actionPerformed(ActionEvent e) {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isActive()) {
					WindowEvent windowClosing = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING) ;
					frame.dispatchEvent(windowClosing);
				}
			}
		}
	};
	
	/**
	 * Closing is allowed at once while Run is enabled, which means no task is running; otherwise
	 * the user must confirm with Yes.
	 */
	class MyCloseListener extends CloseListener {
		public MyCloseListener(String message, String title, Action closeAction) {
			super(message, title, closeAction);
		}

		@Override
		protected boolean confirmWindowClosing(JFrame frame) {
			if (actionRun.isEnabled()) return true;
			if (message == null) return true;
			int result =JOptionPane
					.showConfirmDialog(frame, message, title,
							JOptionPane.YES_NO_OPTION);
	          return result == JOptionPane.YES_OPTION;
		}

	}

	/**
	 * @see java.awt.Window#setVisible(boolean)
	 * @param b
	 */
	public void setVisible(boolean b) {
		frame.setVisible(b);
	}
	
}

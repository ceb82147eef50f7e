/*
 * Swing dialog that gathers input files, a reader and a writer with their option maps, and output
 * directory, extension and extension-removal settings, then turns each listed file into a
 * ProcessUnit in a ProcessTableModel when OK is pressed. Files arrive through the Add button,
 * through drops on the files, reader or output-dir panels, or through editProcessUnits, which also
 * preloads options from rows already in the table. The reader and writer combo boxes swap which
 * option view is shown, and the views persist in two name-keyed maps for the dialog's lifetime.
 * The file list and actionOkSelectedItems are paired by position: slot i holds the table row that
 * file i came from, or -1 when it is new. OK does nothing until setProcessList has been called,
 * and dispose clears both the file list and that row mapping.
 */
package fr.lordania.ui.swing;

import fr.lordania.ui.PUMapOptions;
import fr.lordania.ui.PUOutputOption;
import fr.lordania.ui.ProcessUnit;
import fr.lordania.ui.swing.tools.FileDrop;
import fr.lordania.ui.swing.tools.SelectorModel;
import fr.lordania.weblicht.TCFWlfxbTokensReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUnitAdds extends JDialog {

    final static Logger logger = LoggerFactory.getLogger(ProcessUnitAdds.class);
    final static String FRAME_TITLE = "MarsaTag - input/output options";
    final static boolean EDIT_REPROCESS = true;
    final static boolean EDIT_RESETSTATUS = false;
    private static final long serialVersionUID = 9147532806106556889L;
    /**
     * Holds the two stacked split panes built in the constructor and sits in the centre of the
     * content pane.
     */
    private final JPanel contentPanel = new JPanel();
    /**
     * Each chooser is kept as a field and reused, so it keeps its current directory between
     * openings of the dialog.
     */
    private JFileChooser inFileChooser = new JFileChooser();
    private JFileChooser outFileChooser = new JFileChooser();
    private JTextField textOutDir;
    /**
     * Files shown in the dialog, in insertion order and without duplicates; their positions line
     * up with actionOkSelectedItems.
     */
    private FileListModel inFileList = new FileListModel();
    /**
     * One option view per reader name, kept for the dialog's lifetime, so edits made in a view
     * survive switching readers; the LinkedHashMap keeps the names in the order they were put.
     */
    private Map<String, PUMapOptionsView> readerSelOptions = new LinkedHashMap<>();
    private SelectorModel<String> readerSelector;
    /**
     * Same role as readerSelOptions for writers; it is created and filled in the constructor.
     */
    private Map<String, PUMapOptionsView> writerSelOptions;
    private SelectorModel<String> writerSelector;
    /**
     * Output extensions offered by the extension combo box; the combo is editable, so other values
     * can be typed.
     */
    public String[] OUT_EXT;
    private SelectorModel<String> outExtSelector;
    JCheckBox chckbxRemoveOriginalExtension;
    private javax.swing.JPanel panelReaderOptions;
    private javax.swing.JPanel panelWriterOptions;
    /**
     * Output dir, extension and extension-removal level; OK writes the dialog's values here and
     * uses it to compute each unit's output file.
     */
    private PUOutputOption puOutputOptions;
    private ProcessTableModel processList;

    public ProcessTableModel getProcessList() {
        return processList;
    }

    /**
     * OK only creates or updates units once a table model has been set here.
     */
    public void setProcessList(ProcessTableModel processList) {
        this.processList = processList;
    }

    /**
     * Copies output options into the widgets, after first normalising the out dir: it is cleared
     * when the options report no options, otherwise it is taken from the parent of an existing
     * output file.
     */
    public void setOutputOptions(PUOutputOption puOutputOptions) {
        this.puOutputOptions = puOutputOptions;
        if (puOutputOptions.isNoOptions()) {
            puOutputOptions.setOutDir(null);
        } else if (puOutputOptions.getOutFile() != null) {
            puOutputOptions.setOutDir(puOutputOptions.getOutFile().getParentFile());
        }

        File outDir = puOutputOptions.getOutDir();
        if (outDir != null) {
            // Nothing is written when the dir is null, so any text already in the field stays.
            this.textOutDir.setText(puOutputOptions.getOutDir().toString());
        }

        String outExt = puOutputOptions.getOutExt();
        if (outExt != null && !outExt.isEmpty()) {
            // A null or empty extension leaves the combo's current choice in place.
            this.outExtSelector.setSelectedItem(outExt);
        }

        if (puOutputOptions.getInExt() != null) {
            // The input extension is not shown in this dialog and is reset to null here.
            puOutputOptions.setInExt(null);
        }

        int rmExtLevel = puOutputOptions.getRemoveExtLevel();
        // Any non-zero level checks the box, e.g. level 2 shows as checked, but OK writes back 1
        // for a checked box.
        this.chckbxRemoveOriginalExtension.setSelected(rmExtLevel != 0);
    }

    /**
     * Preselects the unit's reader and writer and merges its option maps into the views kept for
     * those names.
     */
    public void setProcessOptions(ProcessUnit puOpts) {
        if (puOpts.readerName != null && !puOpts.readerName.isEmpty()) {
            this.readerSelector.setSelectedItem(puOpts.readerName);
        }
        if (puOpts.readerOptions != null) {
            // The options are attached to whatever reader is now selected, which is
            // puOpts.readerName when that name was non-empty, otherwise the previous selection.
            String readerName = this.readerSelector.getSelectedItem().toString();
            PUMapOptionsView readerOptionsView = readerSelOptions.get(readerName);
            if (readerOptionsView != null) {
                // putAll merges: keys present in the unit overwrite the view's values, and keys
                // the unit lacks keep their current values.
                readerOptionsView.getMapOptions().putAll(puOpts.readerOptions);
            } else {
                readerSelOptions.put(readerName, new PUMapOptionsView(puOpts.readerOptions));
            }
        }
        if (puOpts.writerName != null && !puOpts.writerName.isEmpty()) {
            this.writerSelector.setSelectedItem(puOpts.writerName);
        }
        if (puOpts.writerOptions != null) {
            // Same merge rule as for the reader, applied to the currently selected writer.
            String writerName = this.writerSelector.getSelectedItem().toString();
            PUMapOptionsView writerOptionsView = writerSelOptions.get(writerName);
            if (writerOptionsView != null) {
                writerOptionsView.getMapOptions().putAll(puOpts.writerOptions);
            } else {
                writerSelOptions.put(writerName, new PUMapOptionsView(puOpts.writerOptions));
            }
        }
    }

    /**
     * Loads table rows for editing: their input files join the list, the row indices are recorded
     * for OK, and the dialog is shown. It returns false, without showing anything, for a null or
     * empty selection.
     */
    public boolean editProcessUnits(int[] selectedRows) {
        if (selectedRows == null || selectedRows.length == 0) {
            return false;
        } // else
        // Decides below whether the first row seeds all options (empty list) or the rows are
        // merged into an edit already in progress.
        int initialInFileListSize = this.inFileList.files.size();
        ProcessUnit[] selectedPUs = new ProcessUnit[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            selectedPUs[i] = this.processList.getProcessUnitAtRow(selectedRows[i]);
        }
        // Only rows whose input file was really added to the list are kept, so rows and files stay
        // paired.
        int[] addedRows = new int[selectedRows.length];
        int nAdded = 0;
        for (int i = 0; i < selectedPUs.length; i++) {
            // add returns nothing, so the size is compared to detect a skipped duplicate; e.g.
            // rows {3,5} sharing one input file leave addedRows {3} and nAdded 1.
            int sizeBefore = this.inFileList.files.size();
            this.inFileList.add(selectedPUs[i].inputFile);
            if (this.inFileList.files.size() > sizeBefore) {
                addedRows[nAdded++] = selectedRows[i];
            }
        }
        selectedRows = Arrays.copyOf(addedRows, nAdded);
        if (initialInFileListSize == 0) {
            // With an empty list the first add always succeeds, so selectedPUs[0] is also the
            // first row kept.
            ProcessUnit refPU = selectedPUs[0];
            // Such options : reader, writer, out-dir , in-ext
            this.setProcessOptions(refPU);
            // The out dir comes from the reference unit's output file, which must not be null
            // here.
            this.puOutputOptions.setOutDir(refPU.outputFile.getParentFile());
            // Such extensions : examen de la différence entre out et in
            String refOutName = refPU.outputFile.getName();
            String refInName = refPU.inputFile.getName();
            // Output name extends the input name: e.g. in "a.txt", out "a.txt.out" gives level 0
            // and extension ".out".
            if (refOutName.startsWith(refInName)) {
                this.puOutputOptions.setRemoveExtLevel(0);
                this.puOutputOptions.setOutExt(refOutName.substring(refInName.length()));
            } else {
                // Walks the common prefix of both names, remembering the last '.' inside it.
                int prefixSize = 0, lastExtChar = -1;
                for (; prefixSize < refOutName.length() && prefixSize < refInName.length() && refOutName.charAt(prefixSize) == refInName.charAt(prefixSize); prefixSize++) {
                    if (refOutName.charAt(prefixSize) == '.') {
                        lastExtChar = prefixSize;
                    }
                }
                if (lastExtChar >= 0) {
                    int extLevel = 1;
                    // Counts dots in the input name after the mismatch; e.g. in "a.b.txt", out
                    // "a.MARS": the prefix "a." ends at index 2, counting starts at index 3, which
                    // is a '.', so extLevel becomes 2 and the extension is ".MARS".
                    for (prefixSize++; prefixSize < refInName.length(); prefixSize++) {
                        if (refInName.charAt(prefixSize) == '.')
                            extLevel++;
                    }
                    this.puOutputOptions.setRemoveExtLevel(extLevel);
                    this.puOutputOptions.setOutExt(refOutName.substring(lastExtChar));
                } else {
                    // No shared dot, e.g. in "x.txt" and out "y.out", so the level is 0 and the
                    // extension becomes ".error".
                    this.puOutputOptions.setRemoveExtLevel(0);
                    this.puOutputOptions.setOutExt(".error");
                }
            }
            // Pushes the derived dir, extension and level into the text field, combo box and
            // checkbox.
            this.setOutputOptions(puOutputOptions);
        } else {
            // PU déjà sélectionnées, inclure les existantes et les nouvelles
            int[] mergeSelectedRows = new int[selectedRows.length + initialInFileListSize];
            int i = 0;
            for (; i < initialInFileListSize; i++) {
                mergeSelectedRows[i] = this.actionOkSelectedItems != null && this.actionOkSelectedItems.length > i ? this.actionOkSelectedItems[i] : -1;
            }
            for (int row : selectedRows) {
                mergeSelectedRows[i++] = row;
            }
            selectedRows = mergeSelectedRows;
        }

        // Read by OK to decide, for each listed file, whether to update a row or create a unit.
        this.actionOkSelectedItems = selectedRows;
        // The constructor does not make the dialog modal, so this returns straight away and the
        // method reports true.
        this.setVisible(true);
        this.toFront();
        return true;
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        try {
            // No process list is set here, so OK leaves the dialog open and adds nothing.
            ProcessUnitAdds dialog = new ProcessUnitAdds();
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.error("Can't create ProcessUnitAdds : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
    }

    /**
     * Shows, in the given panel, the option view whose table model has the most rows; ties keep
     * the earlier view. An empty iterable leaves the panel untouched.
     */
    public static void initMaxPanelOptions(JPanel panelOptions, Iterable<PUMapOptionsView> mapOptionsViews) {
        PUMapOptionsView movMax = null;
        for (PUMapOptionsView mov : mapOptionsViews) {
            if (movMax == null) {
                movMax = mov;
            } else if (mov != null && mov.getModel().getRowCount() > movMax.getModel().getRowCount()) {
                movMax = mov;
            }
        }
        if (movMax != null) {
            panelOptions.removeAll();
            panelOptions.add(movMax);
            panelOptions.validate();
            panelOptions.repaint();
        }
    }

    /**
     * Create the dialog.
     */
    public ProcessUnitAdds() {

        // Reader Options 
        PUMapOptions puMapOptions = new PUMapOptions();
        // Each reader gets a fresh map; every put gives a key, its default value and, where
        // present, one of the *_DEFVALS constants for that option.
        puMapOptions.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions.put("tokenizer", "lpl", PUMapOptions.OPT_TOKENIZER_DEFVALS);
        puMapOptions.put("one-sentence-per-line", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        // The name given to put here is the one the reader combo box offers and the one OK stores
        // in each unit.
        this.readerSelOptions.put("raw", new PUMapOptionsView(puMapOptions));
        puMapOptions = new PUMapOptions();
        puMapOptions.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("tokens", new PUMapOptionsView(puMapOptions));
        puMapOptions = new PUMapOptions();
        puMapOptions.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        puMapOptions.put("separator", PUMapOptions.TAB, PUMapOptions.OPT_COLUMNS_SEPARATOR_DEFVALS);
        this.readerSelOptions.put("columns", new PUMapOptionsView(puMapOptions));
        puMapOptions = new PUMapOptions();
        puMapOptions.put("read-fields", "Tokenizer", PUMapOptions.OPT_READ_FIELDS_DEFVALS);
        puMapOptions.put("read-sentences", true, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        puMapOptions.put("packet-element", "sample", PUMapOptions.OPT_PACKET_ELEMENT_DEFVALS);
        puMapOptions.put("packet-keep-element", true, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        puMapOptions.put("only-bestmsi", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("MARS", new PUMapOptionsView(puMapOptions));
        puMapOptions = new PUMapOptions();
        puMapOptions.put("read-fields", "Tokenizer", PUMapOptions.OPT_READ_FIELDS_DEFVALS);
        puMapOptions.put("read-sentences", false, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        puMapOptions.put("packet-element", "sample", PUMapOptions.OPT_PACKET_ELEMENT_DEFVALS);
        puMapOptions.put("packet-keep-element", true, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("SYNT", new PUMapOptionsView(puMapOptions));
        // praat specific
        puMapOptions = new PUMapOptions();
        puMapOptions.put("tier", "IPU", PUMapOptions.OPT_PRAAT_TIER_DEFVALS);
        puMapOptions.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions.put("tokenizer", "lpl-oral", PUMapOptions.OPT_TOKENIZER_DEFVALS);
        puMapOptions.put("end-utterance-threshold", 1., PUMapOptions.OPT_ENDUTTERANCETHRESHOLD_DEFVALS);
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("praat-textgrid", new PUMapOptionsView(puMapOptions));
        puMapOptions = new PUMapOptions();
        puMapOptions.put("tier", "IPU", PUMapOptions.OPT_PRAAT_TIER_DEFVALS);
        puMapOptions.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions.put("end-utterance-threshold", 1., PUMapOptions.OPT_ENDUTTERANCETHRESHOLD_DEFVALS);
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("praat-textgrid-text", new PUMapOptionsView(puMapOptions));
        // stax specifics 
        puMapOptions = new PUMapOptions();
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        puMapOptions.put("trim", true, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("StAX", new PUMapOptionsView(puMapOptions));
        // tika-raw
        puMapOptions = new PUMapOptions();
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("tika-raw", new PUMapOptionsView(puMapOptions));
        // tika-xhtml
        puMapOptions = new PUMapOptions();
        puMapOptions.put("one-sentence-per-packet", Boolean.FALSE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        this.readerSelOptions.put("tika-xhtml", new PUMapOptionsView(puMapOptions));
        // TCF (wlfxb)
        puMapOptions = new PUMapOptions();
        puMapOptions.put("read-fields", "Tokenizer", PUMapOptions.OPT_READ_FIELDS_DEFVALS);
        puMapOptions.put("read-sentences", true, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        // TCF takes its packet-element constant from TCFWlfxbTokensReader and defaults it to an
        // empty string.
        puMapOptions.put("packet-element", "", TCFWlfxbTokensReader.OPT_PACKET_ELEMENT_DEFVALS);
        this.readerSelOptions.put("TCF", new PUMapOptionsView(puMapOptions));

        // The reader combo box is built over these names, in insertion order.
        this.readerSelector = new SelectorModel<String>(readerSelOptions.keySet(), null, true);

        // Writer Options 
        writerSelOptions = new LinkedHashMap<>();
        PUMapOptions puMapOptions1 = new PUMapOptions();
        puMapOptions1.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions1.put("namespace-prefix", "");
        puMapOptions1.put("namespace-URI", "");
        puMapOptions1.put("indent", PUMapOptions.backslashValues("\t"), PUMapOptions.OPT_XML_INDENT_DEFVALS);
        puMapOptions1.put("newline", PUMapOptions.backslashValues("\n"));
        writerSelOptions.put("MARS", new PUMapOptionsView(puMapOptions1));
        // Kept so the StAX writers below can start from the same entries as their base writers.
        final PUMapOptions WRITER_MARS_OPTS = puMapOptions1;
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions1.put("namespace-prefix", "");
        puMapOptions1.put("namespace-URI", "");
        puMapOptions1.put("indent", PUMapOptions.backslashValues("\t"), PUMapOptions.OPT_XML_INDENT_DEFVALS);
        puMapOptions1.put("newline", PUMapOptions.backslashValues("\n"));
        writerSelOptions.put("SYNT", new PUMapOptionsView(puMapOptions1));
        final PUMapOptions WRITER_SYNT_OPTS = puMapOptions1;
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions1.put("separator", PUMapOptions.TAB, PUMapOptions.OPT_COLUMNS_SEPARATOR_DEFVALS);
        writerSelOptions.put("columns", new PUMapOptionsView(puMapOptions1));
        final PUMapOptions WRITER_COLUMNS_OPTS = puMapOptions1;
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions1.put("pos-separator", "/", PUMapOptions.OPT_POS_SEPARATOR_DEFVALS);
        writerSelOptions.put("pos", new PUMapOptionsView(puMapOptions1));
        final PUMapOptions WRITER_POSTAG_OPTS = puMapOptions1;
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.put("encoding", "UTF-8", PUMapOptions.OPT_ENCODING_DEFVALS);
        puMapOptions1.put("keep-input-tiers", Boolean.TRUE, PUMapOptions.OPT_BOOLEAN_DEFVALS);
        writerSelOptions.put("praat-textgrid", new PUMapOptionsView(puMapOptions1));
        // StAX < combined writers
        puMapOptions1 = new PUMapOptions();
        // putAll copies the MARS entries into a distinct map, so StAX-MARS and MARS do not share
        // one option map object.
        puMapOptions1.putAll(WRITER_MARS_OPTS);
        writerSelOptions.put("StAX-MARS", new PUMapOptionsView(puMapOptions1));
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.putAll(WRITER_SYNT_OPTS);
        writerSelOptions.put("StAX-SYNT", new PUMapOptionsView(puMapOptions1));
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.putAll(WRITER_COLUMNS_OPTS);
        writerSelOptions.put("StAX-columns", new PUMapOptionsView(puMapOptions1));
        puMapOptions1 = new PUMapOptions();
        puMapOptions1.putAll(WRITER_POSTAG_OPTS);
        writerSelOptions.put("StAX-pos", new PUMapOptionsView(puMapOptions1));
        // TCF (wlfxb)
        puMapOptions1 = new PUMapOptions();
        // The TCF writer starts with an empty option map.
        writerSelOptions.put("TCF", new PUMapOptionsView(puMapOptions1));

        this.writerSelector = new SelectorModel<String>(writerSelOptions.keySet(), null, true);

        // Les extensions de fichier de sortie
        this.OUT_EXT = new String[]{".out", ".cols", ".MARS", ".pos.TextGrid"};
        // The extension combo is built over OUT_EXT.
        this.outExtSelector = new SelectorModel<>(OUT_EXT, null, true);

        // Default output options, used until setOutputOptions or editProcessUnits replaces their
        // values.
        this.puOutputOptions = new PUOutputOption();

        // --- Actions & FileDrops ---
        this.actionAddFiles = new AbstractAction("Add File(s)") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Several files can be picked at once, and all of them go through addFiles.
                inFileChooser.setMultiSelectionEnabled(true);
                int returnVal = inFileChooser.showOpenDialog(ProcessUnitAdds.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File[] selection = inFileChooser.getSelectedFiles();
                    addFiles(selection);
                }
                // EMPTY_SEL is null, which clears the chooser's selection, so the next opening
                // starts with nothing selected, even after a cancel.
                inFileChooser.setSelectedFiles(EMPTY_SEL);
            }

        };
        this.dropAddFiles = new FileDrop.Listener() {

            @Override
            public void filesDropped(File[] files) {
                // A null drop is ignored; directories inside a drop are filtered out by addFiles.
                if (files != null) {
                    addFiles(files);
                }
            }

        };

        this.actionOutDir = new AbstractAction("Select out directory") {
            @Override
            public void actionPerformed(ActionEvent e) {
                outFileChooser.setMultiSelectionEnabled(false);
                outFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Start folder: the typed output dir when one is set, else the parent of the first
                // listed file, else the chooser's own current folder.
                String outDir = textOutDir != null ? textOutDir.getText() : "";
                if (!outDir.isEmpty())
                    outFileChooser.setCurrentDirectory(new File(outDir));
                else if (inFileList.getSize() > 0) {
                    File anInFile = inFileList.getElementAt(0);
                    outFileChooser.setCurrentDirectory(anInFile.getParentFile());
                }

                int returnVal = outFileChooser.showOpenDialog(ProcessUnitAdds.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    outDir = outFileChooser.getSelectedFile().toString();
                    textOutDir.setText(outDir);
                }
            }

        };
        this.dropOutDir = new FileDrop.Listener() {

            @Override
            public void filesDropped(File[] files) {
                // Only the first dropped entry is used, and only when it is a directory; extra
                // entries are just logged.
                if (files != null && files.length > 0) {
                    if (files[0].isDirectory())
                        textOutDir.setText(files[0].toString());
                    else logger.info("Dragged file {} isn't a directory", files[0]);
                    if (files.length > 1)
                        logger.info("More than one dragged directories ({}), use the first one", files.length);
                }
            }

        };
        this.actionCancel = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The overridden dispose also empties the file list and forgets the row mapping.
                ProcessUnitAdds.this.dispose();
            }

        };
        // With no mapping, every file listed when OK is pressed becomes a new unit.
        this.actionOkSelectedItems = null;
        this.actionOk = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without a process list OK neither builds units nor closes the dialog.
                if (ProcessUnitAdds.this.processList != null) {
                    String readerName = ProcessUnitAdds.this.readerSelector.getSelectedItem().toString();
                    // A name typed into the editable combo has an entry here because
                    // actionSelReader stores an empty view for any name it meets.
                    PUMapOptions readerOptions = readerSelOptions.get(readerName).getMapOptions();
                    String writerName = writerSelector.getSelectedItem().toString();
                    PUMapOptions writerOptions = writerSelOptions.get(writerName).getMapOptions();

                    String outDirString = textOutDir != null ? textOutDir.getText() : "";
                    // An empty field becomes a null out dir.
                    File outDir = outDirString.isEmpty() ? null : new File(outDirString);
                    puOutputOptions.setOutDir(outDir);

                    String outExt = (String) outExtSelector.getSelectedItem();
                    puOutputOptions.setOutExt(outExt);

                    // The checkbox maps only to level 0 or 1.
                    puOutputOptions.setRemoveExtLevel(chckbxRemoveOriginalExtension.isSelected() ? 1 : 0);

                    for (int iFile = 0; iFile < inFileList.files.size(); iFile++) {
                        // E.g. mapping {7,-1} with three files: file 0 updates row 7, and files 1
                        // and 2 become new units.
                        boolean isNewItem = actionOkSelectedItems == null || iFile >= actionOkSelectedItems.length || actionOkSelectedItems[iFile] < 0;
                        ProcessUnit pu = isNewItem ? new ProcessUnit() : processList.getProcessUnitAtRow(actionOkSelectedItems[iFile]);
                        // on selectionne l'item
                        if (!isNewItem)
                            pu.toProcess = true;
                        File inFile = inFileList.files.get(iFile);
                        pu.inputFile = inFile;
                        pu.readerName = readerName;
                        // Each unit gets its own clone() of the selected map, not the map the view
                        // goes on editing.
                        pu.readerOptions = (PUMapOptions) readerOptions.clone();
                        // The output path is computed from the dir, extension and level set just
                        // above.
                        pu.outputFile = puOutputOptions.outputFile(inFile);
                        // A unit whose computed output path equals its input is marked ERROR and
                        // unselected instead of being queued.
                        if (pu.outputFile != null && pu.outputFile.equals(pu.inputFile)) {
                            pu.status = fr.lordania.ui.ProcessUnit.State.ERROR;
                            pu.toProcess = false;
                        }
                        pu.writerName = writerName;
                        pu.writerOptions = (PUMapOptions) writerOptions.clone();
                        if (isNewItem) {
                            // New units are appended; existing ones were changed in place, so the
                            // table only has to be told that the row changed.
                            processList.addProcessUnit(pu);
                        } else
                            processList.fireUpdate(actionOkSelectedItems[iFile]);
                    }
                    ProcessUnitAdds.this.dispose();
                }
            }

        };
        this.actionSelReader = new AbstractAction("Reader :") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With nothing selected the warning is logged and the shown options panel is left
                // as it is.
                Object readerNameObj = readerSelector.getSelectedItem();
                if (readerNameObj == null) {
                    logger.warn("Any selected reader ! readerSelector.size={}, readerSelector.editable={}", readerSelector.getSize(), readerSelector.isEditable());
                    return;
                }
                String readerName = readerNameObj.toString();
                PUMapOptionsView mov = readerSelOptions.get(readerName);
                // An unknown name, e.g. one typed into the combo, gets an empty option view stored
                // under it, so later lookups find it and its edits persist.
                if (mov == null) {
                    mov = new PUMapOptionsView();
                    mov.setMapOptions(new PUMapOptions());
                    readerSelOptions.put(readerName, mov);
                }
                // The panel shows one view at a time; revalidating and repainting make the swap
                // appear at once.
                panelReaderOptions.removeAll();
                panelReaderOptions.add(mov);
                panelReaderOptions.validate();
                panelReaderOptions.repaint();
            }

        };

        this.actionSelWriter = new AbstractAction("Writer :") {
            @Override
            public void actionPerformed(ActionEvent e) {
                String writerName = writerSelector.getSelectedItem().toString();
                // Same lookup-or-create rule as actionSelReader, for the writer panel.
                PUMapOptionsView mov = ProcessUnitAdds.this.writerSelOptions.get(writerName);
                if (mov == null) {
                    mov = new PUMapOptionsView();
                    mov.setMapOptions(new PUMapOptions());
                    writerSelOptions.put(writerName, mov);
                }
                panelWriterOptions.removeAll();
                panelWriterOptions.add(mov);
                panelWriterOptions.validate();
                panelWriterOptions.repaint();
            }

        };

        setPreferredSize(new Dimension(600, 400));
        setTitle(ProcessUnitAdds.FRAME_TITLE);
        setIconImages(POSTaggerGUI.ICONS_LIST);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // These bounds override the preferred size set above until the window is packed or
        // resized.
        setBounds(100, 100, 600, 411);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                JButton okButton = new JButton("OK");
                // setAction replaces the button text with the action's name and routes clicks to
                // actionOk.
                okButton.setAction(actionOk);
                okButton.setActionCommand("OK");
                buttonPane.add(okButton);
                // Enter in the dialog triggers OK.
                getRootPane().setDefaultButton(okButton);
            }
            {
                JButton cancelButton = new JButton("Cancel");
                cancelButton.setAction(actionCancel);
                cancelButton.setActionCommand("Cancel");
                buttonPane.add(cancelButton);
            }
        }

        javax.swing.JPanel panelFilesBtns;
        javax.swing.JPanel panelReaderChoice;
        javax.swing.JPanel panelOutput;
        javax.swing.JPanel panelOutDir;
        javax.swing.JButton btnAddFiles;
        javax.swing.JLabel lblReader;
        javax.swing.JSplitPane contentSplitPane1;
        javax.swing.JComboBox comboBoxReader;

        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        javax.swing.JPanel panelFiles = new javax.swing.JPanel();
        panelFiles.setPreferredSize(new java.awt.Dimension(500, 45));
        panelFiles.setMaximumSize(new java.awt.Dimension(32767, 75));
        panelFiles.setLayout(new java.awt.BorderLayout(0, 0));

        javax.swing.JList<File> listFiles = new javax.swing.JList<File>(inFileList);
        listFiles.setAutoscrolls(true);
        listFiles.setAlignmentY(0.0F);
        listFiles.setAlignmentX(0.0F);
        listFiles.setVisibleRowCount(5);
        panelFiles.add(new javax.swing.JScrollPane(listFiles), java.awt.BorderLayout.CENTER);

        panelFilesBtns = new javax.swing.JPanel();
        panelFiles.add(panelFilesBtns, java.awt.BorderLayout.EAST);
        panelFilesBtns.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 5));

        btnAddFiles = new javax.swing.JButton("Add File(s)");
        btnAddFiles.setAction(actionAddFiles);
        panelFilesBtns.add(btnAddFiles);
        // Files dropped on the list panel go through the same addFiles path as the Add button.
        new FileDrop(panelFiles, dropAddFiles);

        javax.swing.JPanel panelReader = new javax.swing.JPanel();
        panelReader.setLayout(new java.awt.BorderLayout(0, 0));

        panelReaderChoice = new javax.swing.JPanel();
        panelReader.add(panelReaderChoice, java.awt.BorderLayout.NORTH);

        lblReader = new javax.swing.JLabel("Reader :");
        panelReaderChoice.add(lblReader);

        comboBoxReader = new javax.swing.JComboBox<>(readerSelector);
        // Selecting or typing a reader swaps the options panel through actionSelReader.
        comboBoxReader.addActionListener(this.actionSelReader);
        comboBoxReader.setEditable(true);
        panelReaderChoice.add(comboBoxReader);

        panelReaderOptions = new javax.swing.JPanel();
        panelReader.add(panelReaderOptions, java.awt.BorderLayout.CENTER);
        panelReaderOptions.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 5));
        // Run once by hand with a null event to show the first reader's options; this has to
        // happen after panelReaderOptions exists, since the action fills that panel.
        this.actionSelReader.actionPerformed(null);
        // Drops on the reader panel also add input files.
        new FileDrop(panelReader, dropAddFiles);

        contentSplitPane1 = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, panelFiles, panelReader);
        contentSplitPane1.setOneTouchExpandable(true);
        contentSplitPane1.setAlignmentX(0.5F);
        // Built as horizontal and then switched to vertical, so the file list sits above the
        // reader panel.
        contentSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        javax.swing.JPanel panelWriter = new javax.swing.JPanel();
        panelWriter.setLayout(new javax.swing.BoxLayout(panelWriter, javax.swing.BoxLayout.Y_AXIS));

        panelOutput = new javax.swing.JPanel();
        panelWriter.add(panelOutput);
        panelOutput.setLayout(new BoxLayout(panelOutput, BoxLayout.Y_AXIS));

        panelOutDir = new javax.swing.JPanel();
        panelOutput.add(panelOutDir);

        javax.swing.JLabel lblOutputDir = new javax.swing.JLabel("Output Dir :");
        panelOutDir.add(lblOutputDir);

        textOutDir = new JTextField();
        textOutDir.setDropMode(DropMode.INSERT);
        panelOutDir.add(textOutDir);
        textOutDir.setHorizontalAlignment(SwingConstants.LEFT);
        textOutDir.setColumns(30);

        javax.swing.JButton btnSelOutDir = new javax.swing.JButton("");
        panelOutDir.add(btnSelOutDir);
        btnSelOutDir.setAction(actionOutDir);
        // The icon replaces the text that setAction put on the button, which the next line clears.
        btnSelOutDir.setIcon(javax.swing.UIManager.getIcon("FileView.directoryIcon"));
        btnSelOutDir.setText("");
        // Only directories dropped on the output row change the out dir, through dropOutDir.
        new FileDrop(panelOutDir, dropOutDir);

        javax.swing.JPanel panelOutExt = new javax.swing.JPanel();
        panelOutput.add(panelOutExt);

        javax.swing.JLabel lblOutExt = new javax.swing.JLabel("extension :");
        panelOutExt.add(lblOutExt);

        javax.swing.JComboBox listOutExt = new javax.swing.JComboBox<>(outExtSelector);
        panelOutExt.add(listOutExt);
        // Editable, so an extension outside OUT_EXT can be typed.
        listOutExt.setEditable(true);

        chckbxRemoveOriginalExtension = new javax.swing.JCheckBox("remove original extension");
        panelOutExt.add(chckbxRemoveOriginalExtension);

        javax.swing.JPanel panelWriterChoice = new javax.swing.JPanel();
        panelWriter.add(panelWriterChoice);

        javax.swing.JLabel lblWriter = new javax.swing.JLabel("Writer :");
        panelWriterChoice.add(lblWriter);

        javax.swing.JComboBox comboBoxWriter = new javax.swing.JComboBox<>(writerSelector);
        comboBoxWriter.addActionListener(this.actionSelWriter);
        comboBoxWriter.setEditable(true);
        panelWriterChoice.add(comboBoxWriter);

        panelWriterOptions = new javax.swing.JPanel();
        panelWriter.add(panelWriterOptions);
        panelWriterOptions.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 5));
        // Shows the initial writer's options, for the same reason as the reader call above.
        this.actionSelWriter.actionPerformed(null);

        javax.swing.JSplitPane contentSplitPane2 = new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, contentSplitPane1, panelWriter);
        contentSplitPane2.setOneTouchExpandable(true);
        contentSplitPane2.setAlignmentX(0.5F);
        // Stacks the files and reader block above the output and writer block.
        contentSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        contentPanel.add(contentSplitPane2);
    }

    /**
     * Passed to setSelectedFiles to clear the chooser's selection.
     */
    final static File[] EMPTY_SEL = null;
    public javax.swing.Action actionAddFiles;
    public FileDrop.Listener dropAddFiles;

    public javax.swing.Action actionOutDir;
    public FileDrop.Listener dropOutDir;
    public javax.swing.Action actionCancel;

    /**
     * Table row per position in the file list, -1 for a file that has no row; null means every
     * file is new.
     */
    protected int[] actionOkSelectedItems;

    public javax.swing.Action actionOk;
    public javax.swing.Action actionSelReader;
    public javax.swing.Action actionSelWriter;

    /**
     * Adds every entry that is not a directory, shows the dialog and brings it to the front. When
     * at least one file was accepted and the out dir is empty, the dir is set to the parent of
     * selection[0], which is the first entry given, even when that entry was a skipped directory.
     * Duplicates still count in selOK.
     */
    public void addFiles(File[] selection) {
        int selOK = 0;
        for (File f : selection) {
            if (f.isDirectory()) {
                logger.warn("Remove directory {} from add files list", f.getPath());
                continue;
            }
            selOK++;
            inFileList.add(f);
        }
        this.setVisible(true);
        this.toFront();
        if (selOK > 0 && textOutDir != null && textOutDir.getText().isEmpty())
            textOutDir.setText(selection[0].getParent().toString());
    }

    @Override
    public void dispose() {
        // Clearing here makes the next use of the dialog start with an empty list and no row
        // mapping.
        this.inFileList.files.clear();
        this.actionOkSelectedItems = null;
        super.dispose();
    }

    /**
     * List model over an ArrayList that refuses files already present, going by File.equals, and
     * tells its listeners about each appended range.
     */
    static class FileListModel extends javax.swing.AbstractListModel implements javax.swing.ListModel {

        /**
         * Default serialVersionUID.
         */
        private static final long serialVersionUID = 1731714205902872615L;
        private List<File> files = new ArrayList<File>();

        @Override
        public int getSize() {
            return files.size();
        }

        @Override
        public File getElementAt(int index) {
            return files.get(index);
        }

        /**
         * contains is a linear scan; an existing file is ignored and fires no event.
         */
        public void add(File file) {
            if (!files.contains(file)) {
                int startSize = files.size();
                files.add(file);
                super.fireIntervalAdded(this, startSize, startSize);
            }
        }

        /**
         * Fires one event for the whole appended range, e.g. size 2 plus three new files gives
         * fireIntervalAdded(2, 4); nothing fires when every file was already listed.
         */
        public void addAll(Iterable<File> files) {
            int startSize = this.files.size();
            for (File file : files) {
                if (!this.files.contains(file))
                    this.files.add(file);
            }
            int endSize = this.files.size();
            if (endSize > startSize) {
                super.fireIntervalAdded(this, startSize, endSize - 1);
            }
        }

        /**
         * Same as the Iterable version, for an array.
         */
        public void addAll(File[] files) {
            int startSize = this.files.size();
            for (File file : files) {
                if (!this.files.contains(file))
                    this.files.add(file);
            }
            int endSize = this.files.size();
            if (endSize > startSize) {
                super.fireIntervalAdded(this, startSize, endSize - 1);
            }
        }
    }

}

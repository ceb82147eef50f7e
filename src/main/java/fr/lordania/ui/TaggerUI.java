package fr.lordania.ui;

import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter;
import fr.lordania.ui.ProcessFiltersList.PFilter;
import fr.lordania.ui.ProcessFiltersList.ProcessFilter;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command line of MarsaTag: one {@link ProcessUnit} per input, run through the filters of
 * {@link #processFilters}. With <code>--gui</code> the window is opened with the same settings
 * (the window reads the public fields).
 */
public class TaggerUI {
	static final Logger logger = LoggerFactory.getLogger(TaggerUI.class);

	/** exit status of a usage error */
	public static final int USAGE_ERROR = 2;

	public ProcessUnitList processList = new ProcessUnitList();
	public PUOutputOption outputOptions = new PUOutputOption();
	/** template of the units: reader/writer names and options */
	public ProcessUnit processOptions = new ProcessUnit();
	/** empty until the command line sets it: the window then selects "POS" */
	public ProcessFiltersList processFilters = new ProcessFiltersList();
	public PURunner processRunner = new PURunner();

	/** open the window instead of running */
	protected boolean gui = false;
	/** the inputs, a null entry being the standard input */
	protected List<File> inputs = new ArrayList<>();

	public TaggerUI() {
		// the window's default (ProcessUnitAdds); -e and -W encoding= replace it
		processOptions.writerOptions.put(PUMapOptions.OPT_ENCODING, PUMapOptions.UTF8);
	}

	/**
	 * Reads the command line into the fields.
	 * @return false when the help was asked (nothing else is done)
	 * @throws IllegalArgumentException on a usage error
	 */
	public boolean parseArgs(String[] args) throws IllegalArgumentException {
		boolean filterGiven = false, endOptions = false;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (endOptions || !arg.startsWith("-") || arg.equals("-")) {
				inputs.add(arg.equals("-") && !endOptions ? null : new File(arg));
				continue;
			}
			switch (arg) {
			case "--": endOptions = true; break;
			case "-h": case "--help": return false;
			case "-r": processOptions.readerName = value(args, ++i, arg); break;
			case "-w": processOptions.writerName = value(args, ++i, arg); break;
			case "-R": putOption(processOptions.readerOptions, value(args, ++i, arg)); break;
			case "-W": putOption(processOptions.writerOptions, value(args, ++i, arg)); break;
			case "-e":
				String encoding = value(args, ++i, arg);
				processOptions.readerOptions.put(PUMapOptions.OPT_ENCODING, encoding);
				processOptions.writerOptions.put(PUMapOptions.OPT_ENCODING, encoding);
				break;
			case "--tokenizer": case "--morphosyntaxer": case "--postagger": case "--chunker": case "--parser":
				processFilters.setFilter(arg.substring(2), value(args, ++i, arg));
				filterGiven = true;
				break;
			case "--oral": processFilters.oral = true; break;
			case "--lazy": processFilters.lazy = true; break;
			case "-o": outputOptions.setOutFile(new File(value(args, ++i, arg))); break;
			case "-d": outputOptions.setOutDir(new File(value(args, ++i, arg))); break;
			case "-x": outputOptions.setOutExt(value(args, ++i, arg)); break;
			case "--input-ext": outputOptions.setInExt(value(args, ++i, arg)); break;
			case "--remove-ext":
				String level = value(args, ++i, arg);
				try {
					outputOptions.setRemoveExtLevel(Integer.parseInt(level));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("--remove-ext needs a number, not '" + level + "'");
				}
				break;
			case "--gui": gui = true; break;
			default: throw new IllegalArgumentException("Unknown option " + arg);
			}
		}
		// With no stage given: the window's default depth "POS". As the window's depths do, a POS tagger,
		// chunker or parser runs behind the morphosyntaxer (and POS tagger) it needs.
		boolean deeper = processFilters.containsKey(PFilter.CHUNKER.type) || processFilters.containsKey(PFilter.PARSER.type);
		if ((!filterGiven || deeper || processFilters.containsKey(PFilter.POSTAGGER.type))
				&& !processFilters.containsKey(PFilter.MORPHOSYNTAXER.type))
			processFilters.setFilter(PFilter.MORPHOSYNTAXER.type, "lpl");
		if ((!filterGiven || deeper) && !processFilters.containsKey(PFilter.POSTAGGER.type))
			processFilters.setFilter(PFilter.POSTAGGER.type, "lpl");
		// Unknown names are usage errors (IllegalArgumentException), found before any run
		UITools.createReader(processOptions.readerName);
		UITools.createTokensWriter(processOptions.writerName);
		for (ProcessFilter pf : processFilters.values())
			pf.toTokensFilter(processFilters.oral);
		processFilters.getTokenizer();

		if (gui) {
			// the window's rule (ProcessUnitAdds.setOutputOptions): outputs beside the inputs
			if (outputOptions.isNoOptions()) outputOptions.setOutDir(null);
			inputs.removeIf(in -> in == null);
		} else if (inputs.isEmpty()) inputs.add(null);
		for (File in : inputs) {
			if (in != null && in.isDirectory()) {
				logger.warn("Skip directory {}", in.getPath());
				continue;
			}
			ProcessUnit pu = new ProcessUnit();
			pu.inputFile = in;
			pu.readerName = processOptions.readerName;
			pu.readerOptions = (PUMapOptions) processOptions.readerOptions.clone();
			pu.writerName = processOptions.writerName;
			pu.writerOptions = (PUMapOptions) processOptions.writerOptions.clone();
			pu.outputFile = in == null ? outputOptions.getOutFile() : outputOptions.outputFile(in);
			if (pu.outputFile != null && pu.outputFile.equals(pu.inputFile)) {
				logger.error("Output file '{}' is the input file", in);
				pu.status = ProcessUnit.State.ERROR;
				pu.toProcess = false;
			}
			processList.add(pu);
		}
		return true;
	}

	static String value(String[] args, int i, String option) {
		if (i >= args.length) throw new IllegalArgumentException("Option " + option + " needs a value");
		return args[i];
	}

	/** KEY=VALUE stored as strings, "columns" (in any case, as PUMapOptions matches it) as a String[] split on commas */
	static void putOption(PUMapOptions options, String keyValue) {
		int eq = keyValue.indexOf('=');
		if (eq <= 0) throw new IllegalArgumentException("An option is KEY=VALUE, not '" + keyValue + "'");
		String key = keyValue.substring(0, eq), value = keyValue.substring(eq + 1);
		options.put(key, PUMapOptions.OPT_COLUMNS.equalsIgnoreCase(key) ? value.split(",") : value);
	}

	/**
	 * Runs every unit of {@link #processList}.
	 * @return 0 when every unit is DONE, else 1
	 */
	public int run() {
		TokensFilter filter = processFilters.toTokensFilter();
		Tokenizer tokenizer = processFilters.getTokenizer();
		try {
			processList.run(processRunner, filter, tokenizer, null, null);
		} finally {
			filter.close();
		}
		for (ProcessUnit pu : processList)
			if (pu.status != ProcessUnit.State.DONE) return 1;
		return 0;
	}

	public static void usage(PrintStream out) {
		out.println("Usage: TaggerUI [OPTION]... [FILE|-]...");
		out.println("Tokenize, tag and parse French texts; each FILE (\"-\" or none: standard input) is one task.");
		out.println("  -r NAME          reader (default raw)      -R KEY=VALUE  reader option (repeatable)");
		out.println("  -w NAME          writer (default MARS)     -W KEY=VALUE  writer option (repeatable)");
		out.println("  -e ENC           encoding of reader and writer");
		out.println("  --tokenizer NAME, --morphosyntaxer NAME, --postagger NAME, --chunker NAME, --parser NAME");
		out.println("                   one pipeline stage each (short name or class name);");
		out.println("                   with none: morphosyntaxer lpl + postagger lpl; a postagger, chunker or");
		out.println("                   parser given alone runs behind them, as the window's depths");
		out.println("  --oral           oral variants of the analysers     --lazy  keep existing annotations");
		out.println("  -o FILE          output file               -d DIR        output directory");
		out.println("  -x EXT           output extension (default .out when -d, --input-ext or --remove-ext is given)");
		out.println("  --input-ext EXT  strip EXT from the input name     --remove-ext N  strip N extensions (N<0: up to -N)");
		out.println("                   no output option: standard output");
		out.println("  --gui            open the window with these settings");
		out.println("  -h               this help");
		out.println("Exit status: 0 every task done, 1 a task failed, 2 usage error.");
		String version = UITools.getVersion(TaggerUI.class);
		out.println("Version: " + (version == null ? "unknown" : version));
		printNames(out, "readers", UITools.readerShortNames);
		printNames(out, "writers", UITools.writerShortNames);
		printNames(out, "tokenizers", UITools.tokenizerShortNames);
		printNames(out, "morphosyntaxers", UITools.morphosyntaxerShortNames);
		printNames(out, "postaggers", UITools.postaggerShortNames);
		printNames(out, "chunkers", UITools.chunkerShortNames);
		printNames(out, "parsers", UITools.parserShortNames);
		printNames(out, "read-fields (reader option)", UITools.fieldsFormatShortNames);
	}

	static void printNames(PrintStream out, String title, Map<String, ?> shortNames) {
		out.println(title + ": " + String.join(" ", shortNames.keySet()));
	}

	/**
	 * Runs the command line.
	 * @return the exit status, or -1 when the window was opened
	 */
	public static int start(String[] args) {
		TaggerUI ui = new TaggerUI();
		try {
			if (!ui.parseArgs(args)) {
				usage(System.out);
				return 0;
			}
		} catch (IllegalArgumentException e) {
			System.err.println("Error: " + e.getMessage());
			usage(System.err);
			return USAGE_ERROR;
		}
		if (ui.gui) {
			EventQueue.invokeLater(() -> new fr.lordania.ui.swing.POSTaggerGUI(ui).setVisible(true));
			return -1;
		}
		return ui.run();
	}

	public static void main(String[] args) {
		int status = start(args);
		if (status >= 0) System.exit(status);
	}
}

/*
 * Derives an output file for each input file from a set of optional rules: a fixed output file, an
 * output directory, removal of a given input extension or of a number of extensions, and an
 * appended output extension. The setters record the rules and clear the noOptions flag. outputFile
 * then applies them in a fixed order. It returns null while no rule is set, and returns the fixed
 * file whenever one was given.
 */
package fr.lordania.ui;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manage fields useful for setting output path or deleting extension.
 */
public class PUOutputOption {
	
	final static Logger logger = LoggerFactory.getLogger(PUOutputOption.class);
	
    /**
     * Stays true until a setter runs. setOutFile clears it only for a non-null file, while every
     * other setter clears it even when given null or zero.
     */
    protected boolean noOptions = true;
    protected File outFile = null;
    protected File outDir = null;
    /**
     * Appended by default once any option is set, so setOutDir alone turns "in.txt" into
     * "in.txt.out". Set it to null or empty to append nothing.
     */
    protected String outExt = ".out";
    protected String inExt = null;
    /**
     * A positive value removes exactly that many extensions, or none if the name has too few. A
     * negative value removes up to its absolute value, and zero removes none. Used only when inExt
     * is null or empty.
     */
    protected int removeExtLevel = 0;
    
    
    public static final char EXT_CHAR = '.';

    
    public File outputFile(File inputFile) {	
		if(noOptions) return null;
		// an explicit output file overrides the other options
		if(outFile != null) return outFile;
		// With no output directory, the file goes next to its input. A bare name has no parent,
		// and new File(null, name) then resolves against the working directory.
		File outputDir = outDir == null ? inputFile.getParentFile() : outDir;
		// Missing directories are created; both the result of mkdirs and any exception it throws
		// are ignored.
		if(outputDir != null && !outputDir.exists()) try {
			outputDir.mkdirs();
		} catch(Exception e) {}
		String outputFilename = inputFile.getName();
    	if(inExt != null && !inExt.isEmpty()) {
    		if(outputFilename.endsWith(inExt))
    			outputFilename = outputFilename.substring(0,outputFilename.length()-inExt.length());
    		else
    			logger.warn("Input file '{}' doesn't ends with '{}'",outputFilename,inExt);
    	}
    	else if(removeExtLevel > 0) {
    		// remove exactly removeExtLevel extensions, counted from the end
    		int lastIndex = outputFilename.lastIndexOf(EXT_CHAR), liNum = 0;
    		// Trace for "a.b.c.txt" with level 2: the last dot is at index 5 and liNum becomes 1.
    		// The search moves to the dot at 3, liNum becomes 2 and the loop stops, leaving "a.b".
    		// A dot at index 0, as in a hidden file name, ends the loop and is never cut.
    		while(lastIndex > 0) {
    			liNum++;
    			if(liNum >= removeExtLevel) break;
    			lastIndex = outputFilename.lastIndexOf(EXT_CHAR,lastIndex-1);
    		}
    		if(lastIndex >0)
    			outputFilename = outputFilename.substring(0,lastIndex);
    		else
    			logger.warn("Can't remove {} levels of extension for file '{}' (only {} levels)",removeExtLevel,outputFilename,liNum);
    	}
    	else if(removeExtLevel < 0){
    		// remove up to -removeExtLevel extensions, as many as available
    		int lastIndex = outputFilename.lastIndexOf(EXT_CHAR), liNum = 0;
    		// Trace for level -2: "a.b.c.txt" is cut at the dot at 3, giving "a.b". "a.txt" has
    		// one dot, so the search for a second returns -1 and only ".txt" is removed, with an
    		// info message.
    		while(true) {
    			liNum--;
    			if(liNum <= removeExtLevel) break;
    			int nextIndex = outputFilename.lastIndexOf(EXT_CHAR,lastIndex-1);
    			if(nextIndex < 0) break;
    			lastIndex = nextIndex;
    		}
    		if(liNum > removeExtLevel) logger.info("Remove only {}(/{}) levels of extension for file '{}'",-liNum,-removeExtLevel,outputFilename);
    		if(lastIndex >0)
    			outputFilename = outputFilename.substring(0,lastIndex);
    		else
    			logger.warn("Can't remove up to {} levels of extension for file '{}' (any {})",-removeExtLevel,outputFilename,EXT_CHAR);
    	}
    	// The extension is appended as is, so it must carry its own leading dot, as the default
    	// ".out" does.
    	if(outExt != null && !outExt.isEmpty())
    		outputFilename += outExt;
		return new File(outputDir, outputFilename);
    }


	//accessors
	
	public boolean isNoOptions() {
		return noOptions;
	}

	public File getOutFile() {
		return outFile;
	}

	public void setOutFile(File outFile) {
		// A null file does not turn options on, though it still clears any file set before.
		if(outFile != null) this.noOptions = false;
		this.outFile = outFile;
	}

	public File getOutDir() {
		return outDir;
	}

	public void setOutDir(File outDir) {
		noOptions = false;
		this.outDir = outDir;
	}

	public String getOutExt() {
		return outExt;
	}

	public void setOutExt(String outExt) {
		noOptions = false;
		this.outExt = outExt;
	}

	public String getInExt() {
		return inExt;
	}

	public void setInExt(String inExt) {
		noOptions = false;
		this.inExt = inExt;
	}

	public int getRemoveExtLevel() {
		return removeExtLevel;
	}

	public void setRemoveExtLevel(int removeExtLevel) {
		noOptions = false;
		this.removeExtLevel = removeExtLevel;
	}
	
	
}

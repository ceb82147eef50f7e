package fr.lordania.ui;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessUnit is merely a model which define a runnable process with reader and writer.
 * It does not contain processing code.
 */
public class ProcessUnit {
    static final Logger logger = LoggerFactory.getLogger(ProcessUnit.class);

    public enum State {
        ERROR(-1),
        TODO(0),
        RUNNING(1),
        DONE(2);

        int value;
        private State(int value) {
            this.value=value;
        }
    }

    public interface StatusListener {
        void fireStatus(State status);
    }

    /**
     * PURunner clears this after a run. Its checks unbox the value, so null would throw.
     */
    public Boolean toProcess = Boolean.TRUE;

    /**
     * A null file means standard input. The same holds for output and standard output.
     */
    public File inputFile;
    public String readerName="raw";
    public PUMapOptions readerOptions = new PUMapOptions();

    public File outputFile;
    public String writerName="MARS";
    public PUMapOptions writerOptions = new PUMapOptions();

    public State status = State.TODO;
}

/*
 * Runs a list of process units in order through one runner, all of them sharing the same filter
 * and tokenizer. It reports progress as a fraction before each unit and 1.0 at the end. Each
 * unit's status changes are passed on to the list listener together with the unit's current index
 * in the list.
 */
package fr.lordania.ui;

import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUnitList extends ArrayList<ProcessUnit> implements List<ProcessUnit> {
    private static final long serialVersionUID = 2672430978196144155L;
    static final Logger logger = LoggerFactory.getLogger(ProcessUnitList.class);

    /**
     * Map a ProcessUnit's status on the ListStatusListener with its index in the list (for run)
     */
    protected static class List2StatusListener implements ProcessUnit.StatusListener {
        final List<ProcessUnit> list;
        final ProcessUnit pu;
        final ListStatusListener lsf;

        public List2StatusListener(List<ProcessUnit> list, ProcessUnit pu, ListStatusListener lsf) {
            this.list = list;
            this.pu = pu;
            this.lsf = lsf;
        }

        @Override
        public void fireStatus(ProcessUnit.State status) {
            if (lsf != null) {
                // The index is looked up at the time of each status change; if the unit is no
                // longer found, the change is dropped.
                int index = list.indexOf(pu);
                if (index >= 0)
                    lsf.fireStatus(index, status);
            }
        }
    }

    public interface Progress {
        void fireProgress(double progress);
    }

    public interface ListStatusListener {
        void fireStatus(int index, ProcessUnit.State status);
        void fireUpdate(int index);
    }

    public void run(PURunner runner, TokensFilter filter, Tokenizer tokenizer, ListStatusListener lsf, Progress progress) {
        // The size is read once, so with 4 units progress goes 0.0, 0.25, 0.5, 0.75 and then 1.0;
        // an empty list reports only 1.0.
        int nProcessUnits = this.size();
        for (int iRow=0; iRow < nProcessUnits; iRow++) {
            ProcessUnit pu = this.get(iRow);
            if (progress != null)
                progress.fireProgress(((double) iRow)/((double) nProcessUnits));
            // An adapter is created only when there is a list listener, so the runner is passed
            // null otherwise.
            runner.run(pu, filter, tokenizer, (lsf == null ? null : new List2StatusListener(this, pu, lsf)));
            // The update is sent after every unit, including units skipped or ended in ERROR.
            if (lsf != null)
                lsf.fireUpdate(iRow);
        }
        if (progress != null)
            progress.fireProgress(1.0);
    }


}

package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in of the platform's entry grid: selected rows and hyperlink listeners. */
public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
        record("selected", rows);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }
}

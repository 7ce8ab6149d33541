package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

/** Stand-in of the platform's client proxy: actions sent to the client, and the grids' client state. */
public interface IClientViewProxy {
    void addAction(String action, Object param);

    AbstractGrid.GridState getEntryState(String key);
}

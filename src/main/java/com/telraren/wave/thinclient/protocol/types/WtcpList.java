/*
 * Count-prefixed list base. Subclasses supply load and dump for one element. This class writes
 * size() and then every element, and loadNetworkToHostOrder reads the count and then loads that
 * many elements.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * Base of the list types: on the wire a uint16 count, then each element.
 */
public abstract class WtcpList<T> extends Vector<T> implements IWtcpSendable {
    private static final long serialVersionUID = 1L;

    protected abstract void dump(T element, IWtcMemoryStream stream);

    protected abstract T load(IWtcMemoryStream stream);

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeUInt16(size());
        for (T element : this) {
            dump(element, stream);
        }
    }

    /**
     * Appends rather than clearing first, so any elements already in the list stay ahead of the
     * loaded ones.
     */
    protected void loadNetworkToHostOrder(IWtcMemoryStream stream) {
        for (int count = stream.readUInt16(); count > 0; count--) {
            addElement(load(stream));
        }
    }
}

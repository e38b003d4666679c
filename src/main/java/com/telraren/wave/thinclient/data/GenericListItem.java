package com.telraren.wave.thinclient.data;

import android.content.Context;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GenericListItem<K, V> {
	private static final String TAG = WtcLog.TAG(GenericListItem.class);

	// ======================================================================
	// CONSTANTS

	private static Comparator<GenericListItem> COMPARATOR = new Comparator<GenericListItem>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(GenericListItem model1, GenericListItem model2) {
			return sCollator.compare(model1.getPrimaryText(), model2.getPrimaryText());
		}
	};

	// ======================================================================
	// METHODS

	/**
	 * Sub-classes override this method.
	 * @param remoteObj
	 */
	public abstract void update(V remoteObj);

	/**
	 * Sub-classes override this method.
	 * @see #toString()
	 * @return
	 */
	public String toDebugString() {
		return toString();
	}

	/**
	 * Sub-classes override this method, and should return an immutable key that
	 * uniquely identifies the item. If equality is needed, it should really be
	 * the result of compare(other) == 0. But this ID is the lightweight
	 * version.
	 * @return
	 */
	public abstract K getId();

	public abstract String getPrimaryText();
	public abstract String getSecondaryText(Context context);

	public abstract boolean getIsEnabled();

	public abstract boolean getActive();

	public abstract int getActionImage();

	// ======================================================================
	// SORTING

	public static <K, V, T extends GenericListItem<K, V>> void sort(List<T> items) {
		Collections.sort(items, COMPARATOR);
	}

	// ======================================================================
	// EXCEPTIONS

	public static class GenericModelInstantiationException extends RuntimeException {
		private static final long serialVersionUID = 6148058395268947399L;

		public GenericModelInstantiationException(String detailMessage,
				Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
}

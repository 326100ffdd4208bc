/*
 * Callback through which CustomSpinner's search dialog returns the picked item and its list
 * position.
 */
package in.pelvolio.app.utility;

import java.io.Serializable;

interface ItemPickListener<T> extends Serializable {

    void onItemPick(T item, int position);

}

/*
 * Click callback overloaded for a client row and for an offline batch; implementers handle both.
 */
package com.valrario.spectrum.tools;

import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.models.responses.ClientModel;

public interface OnItemClickListener {

    void onItemClick(ClientModel mClientModel);
    void onItemClick(OfflineBatch batch);

}

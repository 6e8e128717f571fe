/*
 * Wraps an array of ClientModel. getClients returns the stored array itself, which may be null.
 */
package com.valrario.spectrum.models.responses;

public class GetClientsResponse {
    private ClientModel[] Clients;

    public GetClientsResponse() {
    }

    public ClientModel[] getClients() {
        return Clients;
    }
}

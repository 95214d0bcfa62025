// Stand-in for the maker's provider utilities library: an error of the broker client.
package com.dratetro.utils.provider;

public class ProviderException extends Exception {

    public ProviderException(String error) {
        super(error);
    }

    public String getError() {
        return getMessage();
    }
}

/*
 * Serializable wrapper that carries a list of FileTransportInfo entries as one object; the list
 * starts null and is stored exactly as given.
 */
package com.fensalor.mq.file.client;

import com.fensalor.mq.file.FileTransportInfo;

import java.io.Serializable;
import java.util.List;

public class FileTransportInfoList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FileTransportInfo> infosList;

    public List<FileTransportInfo> getInfosList() {
        return infosList;
    }

    public void setInfosList(List<FileTransportInfo> infosList) {
        this.infosList = infosList;
    }
}

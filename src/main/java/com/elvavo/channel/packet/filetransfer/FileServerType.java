package com.elvavo.channel.packet.filetransfer;

/**
 * File server type of an upload-slot allocation (the "type" attribute of urn:elvavo:filesharing
 * allocate); the constant name is the wire value.
 */
public enum FileServerType {
    mfs
}

package com.gardadex.upload.bean;

/**
 * The cloud storage's reply to a part upload; nothing is read from it.
 */
public class FilesCloudBean {
}

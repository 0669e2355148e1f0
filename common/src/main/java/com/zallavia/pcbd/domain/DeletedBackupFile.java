package com.zallavia.pcbd.domain;

/**
 * A backup image moved out of the live records when its file was deleted (a copy of the image).
 */
public class DeletedBackupFile extends BackUpImage {
}

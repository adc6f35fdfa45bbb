/*
 * Writes a folder tree into one zip file: createZip opens the output, and addEntry recurses
 * through the tree, naming each entry by its path from the folder's own name. After each file
 * entry, the zip's size on disk is checked against maximumZipSize. The output stream is closed
 * even when that check throws.
 */
package com.nortetix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder, with the folder's own name as the top entry.
 */
public class ZipCreator {
	private long maximumZipSize = Long.MAX_VALUE;

	public void setMaximumZipSize(long maximumZipSize) {
		this.maximumZipSize = maximumZipSize;
	}

	/** IOException once the zip grows past the maximum size. */
	public void createZip(File folder, File zip) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			addEntry(out, folder, folder.getName(), zip);
		} finally {
			out.close();
		}
	}

	private void addEntry(ZipOutputStream out, File file, String name, File zip) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			// listFiles gives null for a directory that cannot be listed; its entry stays in the
			// zip, but nothing beneath it is added.
			if (children == null) return;
			for (File child : children) {
				addEntry(out, child, name + "/" + child.getName(), zip);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(file);
			try {
				IOUtils.writeInputToOutput(in, out, 8192);
			} finally {
				in.close();
			}
			out.closeEntry();
			if (zip.length() > maximumZipSize) {
				throw new IOException("Zip file " + zip + " is larger than the maximum of " + maximumZipSize + " bytes");
			}
		}
	}
}

package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Ties an SFTP channel to the stream written to it, so closing the stream also closes that channel
 * through the session.
 */
class SshSftpOutputStream extends FilterOutputStream {

	private SshSftpHostSession session;
	private ChannelSftp sftpChannel;

	/**
	 * Creates an output stream filter built on top of the specified underlying
	 * output stream.
	 * 
	 * @param out
	 *            the underlying output stream to be assigned to the field
	 *            <tt>this.out</tt> for later use, or <code>null</code> if this
	 *            instance is to be created without an underlying stream.
	 */
	public SshSftpOutputStream(SshSftpHostSession session, ChannelSftp sftpChannel, OutputStream out) {
		super(out);
		this.session = session;
		this.sftpChannel = sftpChannel;
	}

	/**
	 * Closes the underlying stream and then the SFTP channel.
	 */
	@Override
	public void close() throws IOException {
		// FilterOutputStream.close() flushes first, so buffered bytes are written before the
		// channel carrying them is closed, which it is even if that fails.
		try {
			super.close();
		} finally {
			session.closeSftpChannel(sftpChannel);
		}
	}
}

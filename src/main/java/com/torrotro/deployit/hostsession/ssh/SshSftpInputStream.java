package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ties an SFTP channel to the stream read from it, so closing the stream also closes that channel
 * through the session.
 */
class SshSftpInputStream extends FilterInputStream {

	private SshSftpHostSession session;
	private ChannelSftp sftpChannel;

	/**
	 * Creates a <code>FilterInputStream</code> by assigning the argument
	 * <code>in</code> to the field <code>this.in</code> so as to remember it for
	 * later use.
	 * 
	 * @param in
	 *            the underlying input stream, or <code>null</code> if this
	 *            instance is to be created without an underlying stream.
	 */
	public SshSftpInputStream(SshSftpHostSession session, ChannelSftp sftpChannel, InputStream in) {
		super(in);
		this.session = session;
		this.sftpChannel = sftpChannel;
	}

	/**
	 * Closes the underlying stream and then the SFTP channel.
	 */
	@Override
	public void close() throws IOException {
		// The stream is closed before its channel, which is closed even if that fails.
		try {
			super.close();
		} finally {
			session.closeSftpChannel(sftpChannel);
		}
	}
}

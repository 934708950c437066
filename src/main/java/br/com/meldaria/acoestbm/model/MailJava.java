package br.com.meldaria.acoestbm.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One e-mail to send: subject, HTML body, recipients (address to name), the reply-to address and
 * the files to attach.
 */
public class MailJava {

	private String subjectMail;
	private String bodyMail;
	private Map<String, String> toMailsUsers = new HashMap<>();
	private String mailReplyUser;
	private List<String> fileMails = new ArrayList<>();

	public String getSubjectMail() {
		return subjectMail;
	}

	public void setSubjectMail(String subjectMail) {
		this.subjectMail = subjectMail;
	}

	public String getBodyMail() {
		return bodyMail;
	}

	public void setBodyMail(String bodyMail) {
		this.bodyMail = bodyMail;
	}

	/** Recipients: each address with the name shown beside it. */
	public Map<String, String> getToMailsUsers() {
		return toMailsUsers;
	}

	public void setToMailsUsers(Map<String, String> toMailsUsers) {
		this.toMailsUsers = toMailsUsers;
	}

	public String getMailReplyUser() {
		return mailReplyUser;
	}

	public void setMailReplyUser(String mailReplyUser) {
		this.mailReplyUser = mailReplyUser;
	}

	/** Paths of the files to attach. */
	public List<String> getFileMails() {
		return fileMails;
	}

	public void setFileMails(List<String> fileMails) {
		this.fileMails = fileMails;
	}
}

/*
 * Each method calls one MimeMessage getter and returns its value unchanged. On a
 * MessagingException it passes the message and the exception to the handler, so callers get a
 * value without their own try/catch. The handler alone decides whether a failure becomes null, a
 * default or a thrown error. Nothing here logs the failure.
 */
package com.nortetix.emailplugin;

import java.util.Date;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Static wrappers around MimeMessage getters. On MessagingException the handler supplies the
 * value, which is cast to the getter's return type. The handler must return that type or null, or
 * a ClassCastException follows.
 */
final class MsgValueGetter
{
    private static final Logger log = Logger.getLogger(MsgValueGetter.class.getName());

    /**
     * The private constructor keeps the class from being instantiated, so its methods are used
     * only through static calls.
     */
    private MsgValueGetter()
    {
    }
    
    /**
     * Package-private, like getReplyTo, so only code in this package can call it, while the other
     * getters are public.
     */
    static Date getSentDate(MimeMessage eachMessage, MsgExceptionHandler handler)
    {
        try
        {
            return eachMessage.getSentDate();
        }
        catch (MessagingException e)
        {
            // The handler receives the same message that failed, so it can inspect it to choose
            // the fallback date.
            return (Date) handler.valueAfterException(eachMessage, e);
        }
    }

    static Address[] getReplyTo(MimeMessage eachMessage, MsgExceptionHandler handler)
    {
        try
        {
            return eachMessage.getReplyTo();
        }
        catch (MessagingException e)
        {
            return (Address[]) handler.valueAfterException(eachMessage, e);
        }
    }

    public static Address[] getFrom(MimeMessage eachMessage, MsgExceptionHandler handler)
    {
        try
        {
            return eachMessage.getFrom();
        }
        catch (MessagingException e)
        {
            return (Address[]) handler.valueAfterException(eachMessage, e);
        }
    }

    /**
     * The type picks which recipient header is read, such as TO, CC or BCC, and a message without
     * that header yields null.
     */
    public static Address[] getRecipients(MimeMessage eachMessage, MsgExceptionHandler handler, Message.RecipientType type)
    {
        try
        {
            return eachMessage.getRecipients(type);
        }
        catch (MessagingException e)
        {
            return (Address[]) handler.valueAfterException(eachMessage, e);
        }
    }

    public static String getSubject(MimeMessage eachMessage, MsgExceptionHandler handler)
    {
        try
        {
            return eachMessage.getSubject();
        }
        catch (MessagingException e)
        {
            return (String) handler.valueAfterException(eachMessage, e);
        }
    }

    public static Date getReceivedDate(MimeMessage eachMessage, MsgExceptionHandler handler)
    {
        try
        {
            // A MimeMessage that carries no received date returns null here without the handler
            // being called.
            return eachMessage.getReceivedDate();
        }
        catch (MessagingException e)
        {
            return (Date) handler.valueAfterException(eachMessage, e);
        }
    }

    public static String getMessageId(MimeMessage eachMessage, MsgExceptionHandler handler)
    {
        try
        {
            return eachMessage.getMessageID();
        }
        catch (MessagingException e)
        {
            return (String) handler.valueAfterException(eachMessage, e);
        }
    }

    public static String stringForFlag(MimeMessage eachMessage, MsgExceptionHandler handler, Flags.Flag flag)
    {
        try
        {
            // A set flag reads as "1" and an unset one as the empty string.
            if (eachMessage.getFlags().contains(flag)) return "1";
            else return "";
        }
        catch (MessagingException e)
        {
            // Only a failure from getFlags reaches this point, and the handler must return a
            // String or null.
            return (String) handler.valueAfterException(eachMessage, e);
        }
    }

}

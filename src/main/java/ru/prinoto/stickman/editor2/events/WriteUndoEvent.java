/*
 * Event class with no payload; its type alone is the message.
 */
package ru.prinoto.stickman.editor2.events;

public class WriteUndoEvent {
}

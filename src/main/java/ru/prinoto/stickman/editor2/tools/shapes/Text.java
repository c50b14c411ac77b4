/*
 * Declares an empty Text type in the shapes package, with no members.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

public class Text {
	
}

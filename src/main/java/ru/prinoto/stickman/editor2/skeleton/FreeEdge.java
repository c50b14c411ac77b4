/*
 * Adds nothing to EditEdge; a distinct subtype keeping every inherited behaviour.
 */
package ru.prinoto.stickman.editor2.skeleton;

public class FreeEdge extends EditEdge {
	
}

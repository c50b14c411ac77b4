/*
 * Separate class name for ProcessingService, for which serviceNum returns 1.
 */
package ru.prinoto.stickman.vp;

public class ProcessingService1 extends ProcessingService {}

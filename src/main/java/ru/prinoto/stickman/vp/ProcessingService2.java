/*
 * Third class name for ProcessingService, for which serviceNum returns 2.
 */
package ru.prinoto.stickman.vp;

public class ProcessingService2 extends ProcessingService {
}

package kd.bos.form.control;

/** Stand-in of the platform's button. */
public class Button extends Control {
}

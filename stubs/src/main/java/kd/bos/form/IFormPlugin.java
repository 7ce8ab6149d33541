package kd.bos.form;

/** Stand-in of the platform's form plug-in interface. */
public interface IFormPlugin {
}

package com.adobe.air.validator;

/**
 * Validator of the 1.5.2 namespace: checked as the 1.5.1 one.
 */
public class ApplicationDescriptorValidator152 extends ApplicationDescriptorValidator151 {
}

package com.elmetro.evercross.utils;

/** Only the type of an unused field of LoginActivity. */
public class FaceBookLogin {
}

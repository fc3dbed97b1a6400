package com.pririvex.pririvex_tv_remote;

/**
 * Type of EditTextActivity's text listener field. Nothing calls a member of it, so it declares none.
 */
interface TextListener {
}

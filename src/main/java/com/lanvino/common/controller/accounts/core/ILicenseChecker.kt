/*
 * Declares no members; a class implements it only as a type.
 */
package com.lanvino.common.controller.accounts.core

interface ILicenseChecker

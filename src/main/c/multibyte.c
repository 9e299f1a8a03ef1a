/*
 * libmultibyte: OutputFormatter.screenWidthOfString, the terminal column width of a string.
 * The width follows wcswidth under a UTF-8 character type, whatever the process locale:
 * -1 when a character is not printable, -11 when memory can't be had.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <stdlib.h>
#include <wchar.h>

#define MEMORY_ALLOC_FAIL (-11)

JNIEXPORT jint JNICALL Java_OutputFormatter_screenWidthOfString(JNIEnv *env, jclass cls, jstring input)
{
    jsize len = (*env)->GetStringLength(env, input);
    const jchar *chars = (*env)->GetStringChars(env, input, NULL);
    wchar_t *wide = malloc((len + 1) * sizeof(wchar_t));
    locale_t utf8 = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t) 0);
    jsize i, n = 0;
    jint width;

    if (chars == NULL || wide == NULL || utf8 == (locale_t) 0) {
        if (chars != NULL)
            (*env)->ReleaseStringChars(env, input, chars);
        free(wide);
        if (utf8 != (locale_t) 0)
            freelocale(utf8);
        return MEMORY_ALLOC_FAIL;
    }
    /* UTF-16 to code points: a surrogate pair is one character */
    for (i = 0; i < len; i++) {
        if (chars[i] >= 0xD800 && chars[i] < 0xDC00 && i + 1 < len
                && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
            wide[n++] = 0x10000 + ((chars[i] - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
            i++;
        } else {
            wide[n++] = chars[i];
        }
    }
    wide[n] = L'\0';
    (*env)->ReleaseStringChars(env, input, chars);

    locale_t previous = uselocale(utf8);
    width = wcswidth(wide, n);
    uselocale(previous);
    freelocale(utf8);
    free(wide);
    return width;
}

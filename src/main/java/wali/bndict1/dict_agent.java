package wali.bndict1;

import android.app.Activity;

import java.io.InputStream;
import java.util.Arrays;

// Dictionary search and manipulation routines

public class dict_agent
{
/**
 * Raw bytes of the English-to-Bangla file; each line runs from one e2b_line_start entry up to the
 * next.
 */
private byte e2b_dict_data[] = null;
private int e2b_line_start[] = new int[20000];
/**
 * Holds b2edict1.txt followed directly by b2edict2.txt, so both files are searched as one sorted
 * list.
 */
private byte b2e_dict_data[] = null;
private int b2e_line_start[] = new int[50000];

private byte i_dict_spelling[] = new byte[64];  // local storage for auxilary data
private byte i_dict_spelling1[] = new byte[64]; // local storage for auxilary data
private byte i_dict_word[] = new byte[64];      // local storage for auxilary data
private byte i_dict_meaning[] = new byte[256];  // local storage for auxilary data

private int b2e_line_count = 0;
private int e2b_line_count = 0;

public String loaded_word_str = "", loaded_meaning_str = "";

// constructor
public dict_agent(Activity a)
 {
  int f_read=0;
  int f_size=0;
  int b_read=0;

// read the English dictionary file and load the Bangla to English dictionary

 InputStream ins = null, ins1 = null, ins2 = null;
 try
  {                     
   ins = a.getAssets().open("e2bdict.txt");
   f_size = ins.available();             

   // The extra 100000 bytes are spare room beyond the file size reported by available(),
   // which a compressed asset may under-report; one read may give only a part, so each file is
   // read to its end, growing the buffer when it fills.
   e2b_dict_data = new byte[f_size+100000];
 
   for(int n; (n = ins.read(e2b_dict_data,f_read,e2b_dict_data.length-f_read)) > 0; )
    if((f_read += n) == e2b_dict_data.length) e2b_dict_data = Arrays.copyOf(e2b_dict_data,f_read*2);

   ins.close();

   ins1 = a.getAssets().open("b2edict1.txt");
   int f1_size = ins1.available();             

   ins2 = a.getAssets().open("b2edict2.txt");
   int f2_size = ins2.available();             

   b2e_dict_data = new byte[f1_size+f2_size+100000];
 
   for(int n; (n = ins1.read(b2e_dict_data,b_read,b2e_dict_data.length-b_read)) > 0; )
    if((b_read += n) == b2e_dict_data.length) b2e_dict_data = Arrays.copyOf(b2e_dict_data,b_read*2);
   ins1.close();

   for(int n; (n = ins2.read(b2e_dict_data,b_read,b2e_dict_data.length-b_read)) > 0; )
    if((b_read += n) == b2e_dict_data.length) b2e_dict_data = Arrays.copyOf(b2e_dict_data,b_read*2);
   ins2.close();
  }
 catch (Exception e)
  {
   // On any read failure both line counts stay 0 and the data arrays may be null.
   try { if (ins != null) ins.close(); if (ins1 != null) ins1.close(); if (ins2 != null) ins2.close(); } catch (Exception e2) { }
   return;
  }                         

// find out where the lines begin in the English dictionary

  e2b_line_count=0;
  e2b_line_start[e2b_line_count++] = 0;

  for(int i=0;i<f_read;i++)
   {
    if (e2b_dict_data[i] != '\n') continue;

    // A line starts one byte after each LF.
    e2b_line_start[e2b_line_count++]=i+1;
   }

  // Sentinel entry so that line_start[line+1] also bounds the last line.
  e2b_line_start[e2b_line_count]=f_read;

// find the line boundaries in the Bangla to English dictionary

  b2e_line_count=0;
  b2e_line_start[b2e_line_count++] = 0;

  for(int i=0;i<b_read;i++)
   {
    if (b2e_dict_data[i] != '\n') continue;

    b2e_line_start[b2e_line_count++]=i+1;
   }

 b2e_line_start[b2e_line_count]=b_read;

}

// get the data for the line from the dictionary file
private void get_b2e_line_data(int line)
{
  int index=b2e_line_start[line];
  int j=0;

  // A b2e line is spelling:word:meaning, ending at CR or LF; each index++ below skips a colon.
  for(; index<b2e_line_start[line+1] && b2e_dict_data[index] != ':';index++)
   {
    // Stops at length-1 so the 0 terminator always fits; longer fields are cut short.
    if (j < i_dict_spelling.length-1)i_dict_spelling[j++] = b2e_dict_data[index];
   }

  i_dict_spelling[j]=0;
  index++;

  j=0;

  for(; index<b2e_line_start[line+1] && b2e_dict_data[index] != ':';index++)
   {
    if (j < i_dict_word.length-1)i_dict_word[j++] = b2e_dict_data[index];
   }

  i_dict_word[j]=0;
  index++;

  j=0;

  for(; index<b2e_line_start[line+1] && b2e_dict_data[index] != '\r' && b2e_dict_data[index] != '\n';index++)
   {
    if (j < i_dict_meaning.length-1)i_dict_meaning[j++] = b2e_dict_data[index];
   }

  i_dict_meaning[j]=0;
}

// get the data for the line from the dictionary file
private void get_e2b_line_data(int line)
{
  int index=e2b_line_start[line];
  int j=0;

  // An e2b line is word:meaning; the meaning ends at CR, LF or a further colon.
  for(; index<e2b_line_start[line+1] && e2b_dict_data[index] != ':';index++)
    {
     if (j < i_dict_word.length-1)i_dict_word[j++] = e2b_dict_data[index];
    }

   i_dict_word[j]=0;
   index++;

   j=0;

   for(; index<e2b_line_start[line+1] && e2b_dict_data[index] != '\r' && e2b_dict_data[index] != '\n' && e2b_dict_data[index] != ':';index++)
     {
     if (j < i_dict_meaning.length-1)i_dict_meaning[j++] = e2b_dict_data[index];
    }

  i_dict_meaning[j]=0;
}

// get the per-line data for the 'line'th line
private void get_line_data(boolean dir,int line)
{
 // dir true means Bangla to English.
 if (dir) get_b2e_line_data(line);
 else get_e2b_line_data(line);
}

// compare the dictionary word and the requested word (search)
private int compare_word(byte s1[],int s1_pos,int max_len1,byte s2[],int s2_pos,int max_len2)
{
 int i = 0;
 int compare_count = max_len1;
 if (compare_count >= max_len2) compare_count = max_len2;

 for(;i<compare_count;i++)
  {
   byte c1 = s1[s1_pos+i];
   byte c2 = s2[s2_pos+i];

   if (c1 >= 'a' && c1 <= 'z') c1 -= 32;  // convert to upper case
   if (c2 >= 'a' && c2 <= 'z') c2 -= 32;  // convert to upper case

   if (c1 < c2) return(-1);
   if (c1 > c2) return(1);
   if (c1 == ':' || c2 == ':') break;
  }

 return(0);
}

// phonetic translation of the Bangla word to its roman representation
private int modify_bangla_search_word(char search_word[],int word_len)
{
 int wc = 0;
 // the spelling is never longer than the word; one more byte holds its 0 terminator
 if (word_len >= i_dict_spelling1.length) i_dict_spelling1 = new byte[word_len+1];
 for(int i=0;i<word_len;i++)
  {
   char c = search_word[i],n=0, n1=0, n2=0;
   if (i < word_len-1) n=search_word[i+1];
   if (i < word_len-2) n1=search_word[i+2];
   if (i < word_len-3) n2=search_word[i+3];

   if (c >= 'A' && c <= 'Z') c+=('a'-'A');
   if (n >= 'A' && n <= 'Z') n+=('a'-'A');
   if (n1 >= 'A' && n1 <= 'Z') n1+=('a'-'A');
   if (n2 >= 'A' && n2 <= 'Z') n2+=('a'-'A');

// convert one to other
   if (c == 'o' && n== 'o')
    {
      // Pairs are merged, so "oo" becomes 'u' and "ee" becomes 'i'.
      i_dict_spelling1[wc++]='u';
      i++;
    }
   else
    if (c == 'e' && n== 'e')
    {
      i_dict_spelling1[wc++]='i';
      i++;
    }
   else
   if (c == 'o') //keep 'o' only within the first two output characters
   {
     if (wc < 2) i_dict_spelling1[wc++]='o';
   }
   else
    {
// replace similar sounding characters
     if (c == 'z') c='j';
     if (n == 'z') n='j';
     if (n1 == 'z') n1='j';
     if (n2 == 'z') n2='j';

     if (c == 'n' && n== 'g' && n1 == 'g')
      {
        i_dict_spelling1[wc++]='n';
        i_dict_spelling1[wc++]='g';

        i+=2;
      }

     else

     if (c == 'b' && n== 'h')
      {
        i_dict_spelling1[wc++]='v';
        i++;
      }
     else
     if (c == 'p' && n== 'h')
      {
        i_dict_spelling1[wc++]='f';
        i++;
      }

     else

     if (c == 's' && n== 'h')
      {
        i_dict_spelling1[wc++]='s';
        i++;
      }

     else  if (c == n1 && n== n2 && n == 'h' && (c=='k' || c == 'g' || c == 'c' || c == 'j' || c == 't' || c=='d'))
      {
         i_dict_spelling1[wc++] = (byte)c;
         i_dict_spelling1[wc++] = (byte)c;
         i_dict_spelling1[wc++] = 'h';

         i = i + 3;
      }
     else
     if (c == 'w')
      {
         i_dict_spelling1[wc++] = 'o';
      }

     else

     if (c == 'x') ;

     else if (c == 'q')
      {
        i_dict_spelling1[wc++]='k';
      }

     else
     i_dict_spelling1[wc++]=(byte)c;
    }

   }

  for(int i=0;i<wc;i++)
   {
    byte c = i_dict_spelling1[i];

// remap letters to the collation order used by the dictionary's spelling key

    if (c == 'o') c='a';
    else if (c == 'k') c='b';
    else if (c == 'g') c='c';
    else if (c == 'c') c='d';
    else if (c == 'j') c='e';
    else if (c == 't') c='f';
    else if (c == 'd') c='g';
    else if (c == 'n') c='h';
    else if (c == 'p') c='i';
    else if (c == 'f') c='j';
    else if (c == 'b') c='k';
    else if (c == 'v') c='l';
    else if (c == 'm') c='m';
    else if (c == 'y') c='n';
    else if (c == 'r') c='o';
    else if (c == 'l') c='p';
    else if (c == 's') c='q';
    else if (c == 'a') c='r';
    else if (c == 'i') c='s';
    else if (c == 'e') c='t';
    else if (c == 'u') c='u';
    else if (c == 'h') c='v';

    i_dict_spelling1[i]=c;

   }

  i_dict_spelling1[wc]=0;

  return(wc);
}


// load the requested line from the dictionary
public void load_line(boolean dir,int line_ind)
  {
    get_line_data(dir,line_ind);

    int word_len=0, meaning_len=0;

    // The 0 written by the line parser ends the field.
    while(word_len < 128)
     {
      if (i_dict_word[word_len] == 0) break;
      word_len++;
     }

    while(meaning_len < 258)
     {
      if (i_dict_meaning[meaning_len] == 0) break;
      meaning_len++;
     }

    try{
    // Dictionary bytes are decoded as Windows-1252.
    loaded_word_str = new String(i_dict_word,0,word_len,"cp1252");
    loaded_meaning_str = new String(i_dict_meaning,0,meaning_len,"cp1252");
       }
    catch(Exception e)
    {
     loaded_word_str="";
     loaded_meaning_str="";
    }
  }

public int get_line_count(boolean dir)
{
 if (dir) return(b2e_line_count);
 else return(e2b_line_count);
}


public int search_word(boolean dir,String word,int word_len)
 {
  if (word_len <= 0) return(0);

// English to Bangla

  if (!dir)
   {
    int min_start=0;
  
    int max_end=e2b_line_count-1,i=0;
    int lin_no=0;

    // 2^16 = 65536 halvings' worth exceeds the 20000 e2b line slots.
    for(;i<16;i++)
     {
      lin_no=(min_start+max_end)/2;

      int s1_len = e2b_line_start[lin_no+1] - e2b_line_start[lin_no];

      int ret_value = compare_word(e2b_dict_data,e2b_line_start[lin_no],s1_len,word.getBytes(),0,word_len);

      if (ret_value>0)
       {
        // Bounds move to lin_no itself, not past it, so the fixed iteration count is what ends the
        // loop.
        max_end = lin_no;
       }
      else if (ret_value < 0)
        {
         min_start = lin_no;
        }
       else
        {
         break;
        }
     }

// step back to the first line that does not sort before the word
    while(lin_no>=0)
     {
      int s1_len = e2b_line_start[lin_no+1] - e2b_line_start[lin_no];

      if (compare_word(e2b_dict_data,e2b_line_start[lin_no],s1_len,word.getBytes(),0,word_len) < 0)
       return(lin_no+1);

      lin_no--;
     }

 	    return(lin_no+1);
   }
  else
   {
// Bangla to English

    int search_len = modify_bangla_search_word(word.toCharArray(), word_len);

    int min_start=0;
  
    int max_end=b2e_line_count-1,i=0;
    int lin_no=0;

    // 2^18 = 262144 exceeds the 50000 b2e line slots.
    for(;i<18;i++)
     {
      lin_no=(min_start+max_end)/2;

      int s1_len = b2e_line_start[lin_no+1] - b2e_line_start[lin_no];

      int ret_value = compare_word(b2e_dict_data,b2e_line_start[lin_no],s1_len,i_dict_spelling1,0,search_len);

      if (ret_value>0)
       {
        max_end = lin_no;
       }
      else if (ret_value < 0)
        {
         min_start = lin_no;
        }
       else
        {
         break;
        }
     }

// step back to the first line that does not sort before the word
    while (lin_no>=0)
     {
      int s1_len = b2e_line_start[lin_no+1] - b2e_line_start[lin_no];

      if (compare_word(b2e_dict_data,b2e_line_start[lin_no],s1_len,i_dict_spelling1,0,search_len) < 0)
       return(lin_no+1);

      lin_no--;
     }

 	    return(lin_no+1);
  }
 }

}

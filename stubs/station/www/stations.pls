[playlist]
File1=http://${host}/stream
Title1=Hearthside Folk Radio
Length1=-1
File2=http://${host}/stream2
Title2=Glenrowan Reels
Length2=-1
NumberOfEntries=2
Version=2
